package io.oblevik.core.mp.service.function.python;

import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.service.function.FunctionBodyValidator;
import io.oblevik.core.mp.service.function.ValidationResult;
import io.oblevik.runtime.invoker.python.PythonFunctionInvoker;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PythonCompilationValidator implements FunctionBodyValidator {
    private final PythonFunctionInvoker invoker;

    public PythonCompilationValidator(PythonFunctionInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public ValidationResult validateAndDecorate(ValidationResult resultToDecorate) {
        return null;
    }

    @Override
    public ValidationResult validate(FunctionImplDto dto) {
        ValidationResult result = new ValidationResult();
        // With no invoker configured, validation is skipped and an empty result with no errors is
        // returned.
        if (invoker != null) {
            try {
                invoker.validate(dto.getName(), dto.getBody(), dto.getArgumentsAsString());
            } catch (RuntimeException e) {
                // Only the exception message is kept, and Java allows it to be null for exceptions
                // created without one.
                result.addError(e.getMessage(), 0);
            }
        }
        return result;
    }
}
