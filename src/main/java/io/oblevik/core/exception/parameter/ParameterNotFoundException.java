/*
 * Unchecked not-found error for a parameter that carries only the caller's message.
 */
package io.oblevik.core.exception.parameter;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class ParameterNotFoundException extends OblevikRuntimeException {

    public ParameterNotFoundException(String msg) {
        super(msg);
    }
}
