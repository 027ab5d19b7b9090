/*
 * Raised when a parameter id is missing from the database; the id is placed in the message.
 */
package io.oblevik.core.mp.api.exception;

import io.oblevik.common.exception.OblevikException;

public class MissingParameterException extends OblevikException {

    public MissingParameterException(int pid) {
        super(String.format("Parameter with id = %1$s not found in database", pid));
    }
}
