/*
 * Raised when an input level's source references its own parameter; only this package can
 * construct it.
 */
package io.oblevik.core.mp.service.parameter.validator;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class RecursiveInputSourceDefinitionFoundException extends OblevikRuntimeException {

    RecursiveInputSourceDefinitionFoundException(String msg) {
        super(msg);
    }
}
