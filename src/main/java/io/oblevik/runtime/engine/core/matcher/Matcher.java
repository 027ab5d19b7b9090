package io.oblevik.runtime.engine.core.matcher;

import io.oblevik.runtime.engine.core.type.ValueHolder;

/**
 * Decides whether an input value matches a matrix cell (the pattern). The "*" wildcard is handled
 * by the engine before a matcher is asked.
 */
public interface Matcher {

    boolean matches(ValueHolder value, String pattern, String type);
}
