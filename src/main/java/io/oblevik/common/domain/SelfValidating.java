package io.oblevik.common.domain;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.util.Set;

/**
 * Base of commands that check their own Bean Validation constraints; subclasses call validate() at
 * the end of their constructors.
 *
 * @param <T> the subclass itself
 */
public abstract class SelfValidating<T> {

    private static final ValidatorFactory FACTORY = Validation.buildDefaultValidatorFactory();

    /**
     * Throws ConstraintViolationException listing every violated constraint of this object.
     */
    @SuppressWarnings("unchecked")
    protected void validate() {
        Validator validator = FACTORY.getValidator();
        Set<ConstraintViolation<T>> violations = validator.validate((T) this);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }
}
