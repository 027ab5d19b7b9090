package io.oblevik.common.utils.resources;

import java.util.Map;

/**
 * A typed bundle over one fixed map, not loaded from any file; the no-arg one is empty.
 *
 * @param <T> type of the values
 */
public class TypedSingleResourceBundle<T> extends AbstractTypedResourceBundle<T> {

    private final Map<String, T> values;

    public TypedSingleResourceBundle() {
        this(Map.of());
    }

    public TypedSingleResourceBundle(Map<String, T> values) {
        this.values = Map.copyOf(values);
    }

    @Override
    protected Map<String, T> getValues() {
        return values;
    }
}
