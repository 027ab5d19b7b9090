/*
 * Spring Validator that flags repeated level codes in a ParameterDto. Input and output levels are
 * checked against separate sets, so the same code may appear once in each. Every repeat is
 * rejected on the code field with the repeated code as the error code, and getMessage joins the
 * codes.
 */
package io.oblevik.core.mp.api.dto.validator;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;

import java.util.HashSet;
import java.util.Set;

import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

public class LevelsUniqueValidator implements Validator {

  @Override
  public boolean supports(Class<?> clazz) {
    return ParameterDto.class.equals(clazz);
  }

  @Override
  public void validate(Object target, Errors errors) {
    ParameterDto parameter = (ParameterDto) target;
    Set<String> inputLevelCodes = new HashSet<>();
    for (InputLevelDto level: parameter.getInputLevels()){
      // A third occurrence is rejected again: codes A, A, A give two errors, which getMessage
      // collapses into a single "A".
      if (inputLevelCodes.contains(level.getCode())){
        errors.rejectValue("code", level.getCode());
      }
      inputLevelCodes.add(level.getCode());
    }

    Set<String> outputLevelCodes = new HashSet<>();
    for (OutputLevelDto level: parameter.getOutputLevels()){
      if (outputLevelCodes.contains(level.getCode())){
        errors.rejectValue("code", level.getCode());
      }
      outputLevelCodes.add(level.getCode());
    }


  }

  public String getMessage(Errors errors) {
    StringBuilder message = new StringBuilder();
    for (FieldError error : errors.getFieldErrors()) {
      // Codes already present as a substring of the message are skipped, so each duplicate is
      // listed once.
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
