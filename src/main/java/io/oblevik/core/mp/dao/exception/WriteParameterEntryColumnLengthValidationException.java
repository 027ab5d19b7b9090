/*
 * OblevikException subtype whose single constructor only passes a message to its parent.
 */
package io.oblevik.core.mp.dao.exception;

import io.oblevik.common.exception.OblevikException;

public class WriteParameterEntryColumnLengthValidationException extends OblevikException {
    public WriteParameterEntryColumnLengthValidationException(String message) {
        super(message);
    }
}
