/*
 * Static string checks: a null test when notNull is set, and an upper bound on length that logs
 * the message before throwing.
 */
package io.oblevik.core.mp.service.util;

import java.util.Objects;

import org.slf4j.Logger;

public interface ValueValidator {
    public static void validateMaxLength(final String value, int maxLength, String lengthMsg, Logger log) {
        // A null value passes this check, and so does a length exactly equal to maxLength. For
        // example, "abc" with maxLength 3 is accepted.
        if (value != null && value.length() > maxLength) {
            log.error(lengthMsg);
            throw new IllegalArgumentException(lengthMsg);
        }
    }

    static void validate(String value, boolean notNull, String nullMsg, int maxLength, String lengthMsg, Logger log) {
        if (notNull){
            // A null failure throws NullPointerException with nullMsg and is not logged.
            Objects.requireNonNull(value, nullMsg);
        }
        validateMaxLength(value, maxLength, lengthMsg, log);
    }
}
