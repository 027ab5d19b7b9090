/*
 * Raised when input or output level codes contain characters the level-code pattern rejects.
 */
package io.oblevik.core.mp.service.parameter.validator;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class ParameterWithNotAllowedCharInLevelCodeException extends OblevikRuntimeException {
    public ParameterWithNotAllowedCharInLevelCodeException(String msg) {
        super(msg);
    }
}
