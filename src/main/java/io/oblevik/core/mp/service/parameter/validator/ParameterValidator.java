/*
 * Single-method contract for checking a ParameterDto; failure is signalled by throwing, not by a
 * return value.
 */
package io.oblevik.core.mp.service.parameter.validator;

import io.oblevik.core.mp.api.dto.ParameterDto;

import org.springframework.lang.NonNull;

@FunctionalInterface
public interface ParameterValidator {
    void validate(@NonNull ParameterDto parameterDto);
}
