package io.oblevik.core.imports.exception;

/**
 * The data sheet of an import could not be read.
 */
public class InvalidDataSheetInputStreamException extends RuntimeException {

    public InvalidDataSheetInputStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
