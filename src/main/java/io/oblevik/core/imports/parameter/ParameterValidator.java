/*
 * Validates a ParameterDto before import and collects every problem as an ERROR message in a
 * ValidationResult. Three checks run in sequence: the code, unique level codes, and the level
 * definitions. None of them stops the others, so a parameter without a code is still checked for
 * its levels.
 */
package io.oblevik.core.imports.parameter;

import io.oblevik.core.imports.ValidationResult;
import io.oblevik.core.mp.api.dto.ParFunCodeValidator;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.validator.LevelsDefinitionValidator;
import io.oblevik.core.mp.api.dto.validator.LevelsUniqueValidator;
import io.oblevik.core.mp.service.function.ValidationMessageType;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.validation.ValidationUtils;

/**
 * Checks a parameter definition before it is imported (code, unique level codes, level sources
 * and cell prefixes) and reports problems as messages instead of throwing.
 */
@Component
public class ParameterValidator {

    public ValidationResult validate(ParameterDto parameter) {
        ValidationResult result = new ValidationResult();
        validateCode(parameter, result);

        // A new validator is built on each call because getMessage reads the message from this
        // validator together with its Errors.
        LevelsUniqueValidator uniqueValidator = new LevelsUniqueValidator();
        Errors uniqueErrors = new BeanPropertyBindingResult(parameter, "parameter");
        ValidationUtils.invokeValidator(uniqueValidator, parameter, uniqueErrors);
        if (uniqueErrors.hasErrors()) {
            // The uniqueness problems are wrapped in one message that names the parameter code.
            result.addValidationMessage(ValidationMessageType.ERROR, Messages.message(
                    "parametrization.parameters.import.error.levelsNotUnique", parameter.getCode(), uniqueValidator.getMessage(uniqueErrors)));
        }

        LevelsDefinitionValidator definitionValidator = new LevelsDefinitionValidator();
        Errors definitionErrors = new BeanPropertyBindingResult(parameter, "parameter");
        ValidationUtils.invokeValidator(definitionValidator, parameter, definitionErrors);
        if (definitionErrors.hasErrors()) {
            // The definition problems are reported with their own text, without the parameter
            // code.
            result.addValidationMessage(ValidationMessageType.ERROR, definitionValidator.getMessage(definitionErrors));
        }
        return result;
    }

    private static void validateCode(ParameterDto parameter, ValidationResult result) {
        // An empty code gives only the generic not-null message, and the code rules are not run.
        if (StringUtils.isEmpty(parameter.getCode())) {
            result.addValidationMessage(ValidationMessageType.ERROR, Messages.message("common.notNull"));
            return;
        }
        Errors errors = new BeanPropertyBindingResult(parameter.getCode(), "code");
        ValidationUtils.invokeValidator(new ParFunCodeValidator(), parameter.getCode(), errors);
        for (ObjectError error : errors.getAllErrors()) {
            // the code validator passes its text as the default message
            result.addValidationMessage(ValidationMessageType.ERROR, parameter.getCode() + " - " + error.getDefaultMessage());
        }
    }
}
