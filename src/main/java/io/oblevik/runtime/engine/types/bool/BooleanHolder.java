package io.oblevik.runtime.engine.types.bool;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

/**
 * Holds a Boolean cell. Final: callers compare holder classes exactly.
 */
public final class BooleanHolder extends AbstractValueHolder {

    private final Boolean value;

    public BooleanHolder(Boolean value) {
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }
}
