package io.oblevik.common.exception;

/**
 * Base unchecked exception of the back end; the message is shown to the user as given.
 */
public class OblevikException extends RuntimeException {

    public OblevikException(String message) {
        super(message);
    }

    public OblevikException(String message, Throwable cause) {
        super(message, cause);
    }
}
