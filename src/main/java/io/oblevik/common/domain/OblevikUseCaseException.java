package io.oblevik.common.domain;

/**
 * Unchecked failure of a use case; the cause is kept so callers can tell why it failed.
 */
public class OblevikUseCaseException extends RuntimeException {

    public OblevikUseCaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
