/*
 * Signals that a parameter code equals an existing code except for letter case.
 */
package io.oblevik.core.mp.service.parameter.validator;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class ParameterCodeNotUniqueException extends OblevikRuntimeException {
    public ParameterCodeNotUniqueException(String msg) {
        super(msg);
    }
}
