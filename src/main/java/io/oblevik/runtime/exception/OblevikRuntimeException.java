package io.oblevik.runtime.exception;

/**
 * Base unchecked exception of the runtime and of the code built on it.
 */
public class OblevikRuntimeException extends RuntimeException {

    public OblevikRuntimeException(String message) {
        super(message);
    }

    public OblevikRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
