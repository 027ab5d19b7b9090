package io.oblevik.runtime.engine.types.number;

import java.math.BigDecimal;
import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

/**
 * Holds a BigDecimal cell. Final: callers compare holder classes exactly.
 */
public final class NumberHolder extends AbstractValueHolder {

    private final BigDecimal value;

    public NumberHolder(BigDecimal value) {
        this.value = value;
    }

    @Override
    public BigDecimal getValue() {
        return value;
    }
}
