package io.oblevik.core.imports.exception;

/**
 * The uploaded file could not be read as the import expects; shown to the user as an invalid
 * file.
 */
public class InvalidFileException extends RuntimeException {

    public InvalidFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
