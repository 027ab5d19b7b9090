/*
 * The Groovy script implementation, with FunctionType.GROOVY's code as its type. The no-argument
 * constructor leaves the name null. copy rebuilds the object through copyInto.
 */
package io.oblevik.core.mp.api.dto.function;

import io.oblevik.runtime.function.FunctionType;

public class GroovyFunctionDto extends ScriptFunctionDto {

    public GroovyFunctionDto() {
        this(null);
    }

    public GroovyFunctionDto(String name) {
        super(name, FunctionType.GROOVY.code());
    }

    @Override
    public GroovyFunctionDto copy() {
        return copyInto(new GroovyFunctionDto(getName()));
    }
}
