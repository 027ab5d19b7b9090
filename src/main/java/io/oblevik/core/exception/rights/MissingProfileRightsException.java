/*
 * Checked rights error naming a profile and the rights that are lacking in it; it carries no
 * message text.
 */
package io.oblevik.core.exception.rights;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import lombok.Getter;

@Getter
public class MissingProfileRightsException extends MissingRightsException {

    private final String profileCode;

    private final Set<ProfileRight> missingRights;

    public MissingProfileRightsException(String profileCode, ProfileRight... missingRights) {

        this.profileCode = profileCode;
        // At least one right must be passed, because EnumSet.copyOf throws
        // IllegalArgumentException for an empty list.
        this.missingRights = EnumSet.copyOf(Arrays.asList(missingRights));
    }

    public enum ProfileRight {
        READ, WRITE
    }

}
