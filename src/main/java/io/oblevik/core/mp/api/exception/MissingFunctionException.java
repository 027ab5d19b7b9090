/*
 * Raised when a function id is missing from the database; the id is placed in the message.
 */
package io.oblevik.core.mp.api.exception;

import io.oblevik.common.exception.OblevikException;

public class MissingFunctionException extends OblevikException {

    public MissingFunctionException(int fid) {
        super(String.format("Function with id = %1$s not found in database", fid));
    }
}
