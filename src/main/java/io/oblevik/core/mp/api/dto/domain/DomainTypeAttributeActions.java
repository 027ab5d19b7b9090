/*
 * Actions for attribute changes, each able to render a localized description.
 */
package io.oblevik.core.mp.api.dto.domain;

import io.oblevik.runtime.core.datasource.snapshot.Messages;

public enum DomainTypeAttributeActions {

    NO_CHANGES,

    ADD_NEW_DEFAULT,

    SET_ONLY_FOR_EMPTY,

    SET_ONLY_EQUAL_TO_OLD,

    SET_EMPTY_OR_EQUAL_TO_OLD,

    SET_TO_ALL,

    SET_NOT_EQUAL_TO_OLD;

    public String getDescription(Object... values) {
        // The enum's message text is used as a String.format pattern, so values fill its
        // placeholders in order.
        String bundle = Messages.enumMessage(this);
        return String.format(bundle, values);
    }

}
