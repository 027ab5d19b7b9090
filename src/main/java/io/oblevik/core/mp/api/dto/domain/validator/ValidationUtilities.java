/*
 * Holds message keys and small helpers shared by the domain validators. All text comes from
 * Messages.
 */
package io.oblevik.core.mp.api.dto.domain.validator;

import io.oblevik.runtime.core.datasource.snapshot.Messages;

import org.apache.commons.lang3.StringUtils;

public final class ValidationUtilities {

    public static final String NOT_NULL_MESSAGE = "common.notNull";

    public static final String NOT_BLANK_MESSAGE = "common.notBlank";

    public static final String INCORRECT_CODE_LENGTH_MESSAGE_KEY = "common.incorrect.code.length";

    public static final String INCORRECT_NAME_LENGTH_MESSAGE_KEY = "common.incorrect.name.length";

    public static final String INCORRECT_CODE_CHARACTER_MESSAGE_KEY = "common.incorrectCodeCharacter";

    /**
     * Throwing stops even reflective instantiation of this static-only class.
     */
    private ValidationUtilities() {
        // Utility
        throw new UnsupportedOperationException();
    }

    /**
     * StringUtils.isBlank treats null, "" and whitespace-only text alike as empty.
     */
    public static boolean isEmptyCode(String code) {
        return StringUtils.isBlank(code);
    }

    /**
     * Resolves the common.notNull message with the field's display name as its argument.
     */
    public static String getEmptyCodeMessage(String codeName) {
        return Messages.message(NOT_NULL_MESSAGE, codeName);
    }

}
