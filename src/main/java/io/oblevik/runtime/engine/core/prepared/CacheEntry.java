package io.oblevik.runtime.engine.core.prepared;

import lombok.Value;

/**
 * One cache entry: its key, its value and when it was stored.
 */
@Value
public class CacheEntry<T> {
    String key;
    T value;
    long created;
}
