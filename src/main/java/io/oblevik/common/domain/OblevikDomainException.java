package io.oblevik.common.domain;

/**
 * Unchecked base of the rule violations raised by domain models.
 */
public class OblevikDomainException extends RuntimeException {

    public OblevikDomainException(String message) {
        super(message);
    }
}
