package io.oblevik.runtime.sandbox;

/**
 * How a context attribute is persisted with the model: not at all, in its own column / table (YES), or in the
 * generic attribute storage.
 */
public enum SandboxAttrGmoPersistence {
    NO,
    YES,
    GENERIC
}
