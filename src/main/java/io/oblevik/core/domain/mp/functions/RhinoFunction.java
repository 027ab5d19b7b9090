/*
 * JPA entity for Rhino script functions, stored under discriminator "rhino" and reporting
 * FunctionType.RHINO as its implementation code.
 */
package io.oblevik.core.domain.mp.functions;

import io.oblevik.runtime.function.FunctionType;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("rhino")
public class RhinoFunction extends ScriptFunction {

    @Override
    public FunctionType getImplCode() {
        return FunctionType.RHINO;
    }
}
