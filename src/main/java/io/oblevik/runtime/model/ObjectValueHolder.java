package io.oblevik.runtime.model;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

/**
 * Holds any object (a domain object, a list, a bean) as a cell or attribute value.
 */
public class ObjectValueHolder extends AbstractValueHolder {

    private final Object value;

    public ObjectValueHolder(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
