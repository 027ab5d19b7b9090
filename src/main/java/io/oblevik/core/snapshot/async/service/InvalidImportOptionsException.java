package io.oblevik.core.snapshot.async.service;

/**
 * Thrown when the import options JSON cannot be parsed.
 */
class InvalidImportOptionsException extends RuntimeException {
    /**
     * The cause keeps the original exception thrown by readValue.
     */
    InvalidImportOptionsException(String message, Throwable cause) {
        super(message, cause);
    }
}
