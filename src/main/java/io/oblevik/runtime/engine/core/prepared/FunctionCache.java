package io.oblevik.runtime.engine.core.prepared;

/**
 * The engine's cache of function definitions read from the database (and the scripts compiled
 * from them).
 */
public interface FunctionCache {

    /**
     * Drops one function; the uid is "code[@ver][:sid]".
     */
    void invalidate(String uid);

    void invalidate();

    int size();
}
