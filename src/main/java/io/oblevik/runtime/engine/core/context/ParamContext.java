package io.oblevik.runtime.engine.core.context;

/**
 * The evaluation context handed to get/call/flow. The engine reads input-level values from it,
 * either positionally (level values) or by the level's property path.
 */
public interface ParamContext {

    /**
     * Value under the given context path, or null (or a "missing" marker) when there is none.
     */
    Object get(String path);

    /**
     * Input values given directly, in input-level order; null when the levels read the context.
     */
    Object[] getLevelValues();
}
