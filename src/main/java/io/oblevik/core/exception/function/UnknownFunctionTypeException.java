/*
 * Unchecked error raised when a function type cannot be handled, either inside a function
 * implementation DTO of a given class or as a bare FunctionType value.
 */
package io.oblevik.core.exception.function;

import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.FunctionType;

public class UnknownFunctionTypeException extends OblevikRuntimeException {

    private static final long serialVersionUID = 6639409427798843203L;

    /**
     * The class and the type string appear only in the message; no field keeps them.
     */
    public UnknownFunctionTypeException(Class<? extends FunctionImplDto> functionImplClass, String functionType) {
        super("unknown function implementation in object of class " + functionImplClass + " containing function of type " + functionType);
    }

    public UnknownFunctionTypeException(FunctionType type) {
        super("unknown function type: " + type);
    }

}
