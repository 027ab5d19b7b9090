package io.oblevik.runtime.engine.types.integer;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

/**
 * Holds a Long cell. Final: callers compare holder classes exactly.
 */
public final class IntegerHolder extends AbstractValueHolder {

    private final Long value;

    public IntegerHolder(Long value) {
        this.value = value;
    }

    @Override
    public Long getValue() {
        return value;
    }
}
