/*
 * Unchecked exception for an element whose code already exists in more than one profile; it keeps
 * the element, the code and the profile codes, and builds its message from them.
 */
package io.oblevik.core.exception;

import io.oblevik.core.snapshot.SnapshotElement;

import jakarta.validation.constraints.Size;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class ElementInManyProfilesException extends IllegalStateException {

    private final SnapshotElement element;
    private final String code;
    private final String[] profiles;

    public ElementInManyProfilesException(SnapshotElement element, String code, @Size(min = 2) String... profiles) {
        super(buildMessage(element, code, profiles));
        this.element = element;
        this.code = code;
        this.profiles = profiles;
    }

    /**
     * A null profile code prints as <global>, so profiles (null, "P1") give the list "<global>,
     * P1".
     */
    private static String buildMessage(SnapshotElement element, String code, String[] profiles) {
        String profileList = Arrays.stream(profiles)
                .map(p -> p == null ? "<global>" : p)
                .collect(Collectors.joining(", "));

        return element + " '" + code + "' already exists in profile(s): " + profileList;
    }

}
