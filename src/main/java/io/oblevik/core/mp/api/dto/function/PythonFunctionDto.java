/*
 * The Python script implementation, with FunctionType.PYTHON's code as its type. The no-argument
 * constructor leaves the name null. copy rebuilds the object through copyInto.
 */
package io.oblevik.core.mp.api.dto.function;

import io.oblevik.runtime.function.FunctionType;

public class PythonFunctionDto extends ScriptFunctionDto {

    public PythonFunctionDto() {
        this(null);
    }

    public PythonFunctionDto(String name) {
        super(name, FunctionType.PYTHON.code());
    }

    @Override
    public PythonFunctionDto copy() {
        return copyInto(new PythonFunctionDto(getName()));
    }
}
