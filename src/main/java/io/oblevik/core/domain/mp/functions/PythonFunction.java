/*
 * JPA entity for Python script functions, stored under discriminator "python" and reporting
 * FunctionType.PYTHON as its implementation code.
 */
package io.oblevik.core.domain.mp.functions;

import io.oblevik.runtime.function.FunctionType;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("python")
public class PythonFunction extends ScriptFunction {

    @Override
    public FunctionType getImplCode() {
        return FunctionType.PYTHON;
    }
}
