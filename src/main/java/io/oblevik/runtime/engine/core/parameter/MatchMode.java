package io.oblevik.runtime.engine.core.parameter;

/**
 * How an input level matches. STANDARD matches the single context value; UNION takes a collection
 * of values (array, collection, or a text split on commas) and a row matches when any of them does.
 */
public enum MatchMode {
    STANDARD,
    UNION
}
