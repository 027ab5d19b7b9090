package io.oblevik.runtime.engine.types.string;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

/**
 * Holds a String cell. Final: callers compare holder classes exactly.
 */
public final class StringHolder extends AbstractValueHolder {

    private final String value;

    public StringHolder(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
