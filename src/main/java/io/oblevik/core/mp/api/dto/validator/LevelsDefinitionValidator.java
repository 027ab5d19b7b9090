/*
 * Spring Validator for the level definitions of a ParameterDto. Each input level's code, label and
 * source, and each output level's code and label, go through CellValuePrefixValidator. Every input
 * level must also have a property or a level creator. Failures are recorded with a localized
 * message as the error code, and getMessage joins the distinct codes into one comma-separated
 * string.
 */
package io.oblevik.core.mp.api.dto.validator;

import io.oblevik.common.exception.OblevikException;
import io.oblevik.core.exports.CellValuePrefixValidator;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

public class LevelsDefinitionValidator implements Validator {

  @Override
  public boolean supports(Class<?> clazz) {
    return ParameterDto.class.equals(clazz);
  }

  @Override
  public void validate(Object target, Errors errors) {
    ParameterDto parameter = (ParameterDto) target;
    for (InputLevelDto level : parameter.getInputLevels()) {
      // Fields are passed as suppliers so the value can be read a second time for the error
      // message.
      validateCellPrefix(errors, level::getCode);
      validateCellPrefix(errors, level::getLabel);
      validateCellPrefix(errors, level::getSource);
      validatePropertyAndLevelCreator(errors, level);
    }

    for (OutputLevelDto level : parameter.getOutputLevels()) {
      validateCellPrefix(errors, level::getCode);
      validateCellPrefix(errors, level::getLabel);
    }
  }

  private void validatePropertyAndLevelCreator(Errors errors, InputLevelDto level) {
    // An input level is rejected only when both are blank; either one alone is enough.
    if (StringUtils.isBlank(level.getProperty()) && StringUtils.isBlank(level.getLevelCreator())) {
      errors.rejectValue("inputLevels", Messages.message("parametrization.parameters.import.error.noPropertyOrLevelCreator",
          new Object[]{level.getCode()}));
    }
  }

  private void validateCellPrefix(Errors errors, Supplier<String> field) {
    try {
      CellValuePrefixValidator.validate(field.get());
    } catch (OblevikException e) {
      // Every failure, output levels included, is recorded on the inputLevels field.
      errors.rejectValue("inputLevels", Messages.message("export.cell-value.invalid-prefix", new Object[]{field.get()}));
    }
  }

  public String getMessage(Errors errors) {
    StringBuilder message = new StringBuilder();
    for (FieldError error : errors.getFieldErrors()) {
      // This is a substring check: a code already contained anywhere in the text is skipped. For
      // codes "a", "b", "a" the result is "a,b".
      if (message.indexOf(error.getCode()) != -1) {
        continue;
      }
      if (message.length() > 0) {
        message.append(",");
      }
      message.append(error.getCode());
    }
    return message.toString();
  }
}
