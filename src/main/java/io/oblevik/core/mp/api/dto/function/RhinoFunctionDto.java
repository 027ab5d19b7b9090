/*
 * The Rhino script implementation, with FunctionType.RHINO's code as its type. The no-argument
 * constructor leaves the name null. copy rebuilds the object through copyInto.
 */
package io.oblevik.core.mp.api.dto.function;

import io.oblevik.runtime.function.FunctionType;

public class RhinoFunctionDto extends ScriptFunctionDto {

    public RhinoFunctionDto() {
        this(null);
    }

    public RhinoFunctionDto(String name) {
        super(name, FunctionType.RHINO.code());
    }

    @Override
    public RhinoFunctionDto copy() {
        return copyInto(new RhinoFunctionDto(getName()));
    }
}
