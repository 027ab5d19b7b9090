package io.oblevik.runtime.exception;

/**
 * A failed import of data (files, sheets, packages); the message is shown to the user.
 */
public class ImportException extends RuntimeException {

    public ImportException(String message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
