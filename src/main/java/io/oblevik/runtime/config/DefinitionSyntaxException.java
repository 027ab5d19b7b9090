package io.oblevik.runtime.config;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import lombok.Getter;

/**
 * A context definition text that does not follow the grammar; the message names line and column.
 */
@Getter
public class DefinitionSyntaxException extends OblevikRuntimeException {

    private final int line;
    private final int column;

    public DefinitionSyntaxException(int line, int column, String message) {
        super("context definition, line " + line + ", column " + column + ": " + message);
        this.line = line;
        this.column = column;
    }
}
