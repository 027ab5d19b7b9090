/*
 * Older function header names, printed in lowercase, e.g. "rhino_function_args".
 */
package io.oblevik.core.exports.function;

public enum LegacyFunctionHeaderName {
    RHINO_FUNCTION,
    RHINO_FUNCTION_ARGS;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
