package io.oblevik.core.mp.service.function;

import io.oblevik.core.mp.api.dto.function.FunctionImplDto;

/**
 * Compiles a function body and records the compilation problems in a validation result.
 */
public interface FunctionBodyValidator {

    /**
     * Adds the problems found to the given result and returns it.
     */
    ValidationResult validateAndDecorate(ValidationResult resultToDecorate);

    /**
     * Validates into a new result; validators that need the implementation itself override this.
     */
    default ValidationResult validate(FunctionImplDto dto) {
        return validateAndDecorate(new ValidationResult());
    }
}
