/*
 * Checked exception that carries ExportErrorDetails instead of a message, so getMessage() returns
 * null and callers read getError().
 */
package io.oblevik.core.exports.function;

import lombok.Getter;

@Getter
public class WrongFunctionArgumentException extends Exception {
    private static final long serialVersionUID = 7907311497481198805L;
    private final ExportErrorDetails error;

    public WrongFunctionArgumentException(ExportErrorDetails error) {
        this.error = error;
    }

}
