package io.oblevik.persistence.exception;

/**
 * Unchecked failure of a store operation, e.g. a name that is already taken.
 */
public class OblevikPersistenceException extends RuntimeException {

    public OblevikPersistenceException(String message) {
        super(message);
    }
}
