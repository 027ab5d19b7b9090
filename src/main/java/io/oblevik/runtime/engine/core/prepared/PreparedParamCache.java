package io.oblevik.runtime.engine.core.prepared;

import java.util.List;

/**
 * In-memory index of prepared parameters, keyed by "code@ver:sid" (or "code:sid") and also
 * addressable by parameter id.
 */
public interface PreparedParamCache {

    void put(String paramName, PreparedParameter pp);

    PreparedParameter get(String paramName);

    void invalidate(String paramName);

    void invalidate(int id);

    void invalidate();

    List<CacheEntry<PreparedParameter>> list();

    String findKey(int pid);

    int size();
}
