package io.oblevik.core.domain.mp.functions;

import io.oblevik.core.domain.mp.FunctionImpl;
import io.oblevik.runtime.function.FunctionType;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored flow: the body is the whole flow definition; flows have no formal arguments. It shares
 * the body column with the script implementations.
 */
@Entity
@Getter
@Setter
@DiscriminatorValue("flow")
public class FlowFunction extends FunctionImpl {

    @Lob
    @Column(length = 1048576)
    private String body;

    @Override
    public FunctionType getImplCode() {
        return FunctionType.FLOW;
    }
}
