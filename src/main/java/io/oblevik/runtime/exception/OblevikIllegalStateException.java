package io.oblevik.runtime.exception;

/**
 * A state that must not happen: a failed assertion or an impossible combination of data.
 */
public class OblevikIllegalStateException extends OblevikRuntimeException {

    public OblevikIllegalStateException(String message) {
        super(message);
    }
}
