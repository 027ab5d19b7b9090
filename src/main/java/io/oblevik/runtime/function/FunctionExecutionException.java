package io.oblevik.runtime.function;

import lombok.Getter;

/**
 * A function body failed to compile or to run; the line is a line of the body as written (0 when unknown).
 */
@Getter
public class FunctionExecutionException extends RuntimeException {

    private final String functionName;
    private final int line;

    public FunctionExecutionException(String functionName, int line, String message, Throwable cause) {
        super("function " + functionName + (line > 0 ? ", line " + line : "") + ": " + message, cause);
        this.functionName = functionName;
        this.line = line;
    }
}
