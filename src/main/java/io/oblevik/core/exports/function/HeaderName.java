/*
 * Header names for function export, printed as the lowercase constant name, e.g. FUNCTION_ARGS
 * gives "function_args".
 */
package io.oblevik.core.exports.function;

public enum HeaderName {
    NAME,
    TYPE,
    FUNCTION,
    FUNCTION_ARGS,
    CATEGORIES,
    REGION,
    LOG_LEVEL,
    DESCRIPTION;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
