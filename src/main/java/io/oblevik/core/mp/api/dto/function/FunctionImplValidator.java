package io.oblevik.core.mp.api.dto.function;

import org.springframework.validation.Validator;

/**
 * Validator of one kind of function implementation (FunctionImplDto subclass); FunctionDtoValidator
 * runs every one that supports the implementation's class.
 */
public interface FunctionImplValidator extends Validator {
}
