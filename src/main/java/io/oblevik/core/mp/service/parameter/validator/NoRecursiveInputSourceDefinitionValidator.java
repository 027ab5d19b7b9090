/*
 * Rejects a parameter when one of its input levels takes its source from a reference back to that
 * same parameter. validate walks the input levels in order and stops at the first self-reference
 * by throwing RecursiveInputSourceDefinitionFoundException. Blank sources and plain values are
 * only logged and allowed through.
 */
package io.oblevik.core.mp.service.parameter.validator;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.runtime.constants.ReferencePrefix;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Make sure that input levels do not reference their own parameter.
 * Example:
 * Parameter CODE_A has two input levels LevelA and LevelB. If LevelA.source is CS(CODE_A) or LevelB.source is CS(CODE_A) exception is thrown.
 */

@Slf4j
@Component
class NoRecursiveInputSourceDefinitionValidator implements ParameterValidator {

    @Override
    public void validate(ParameterDto parameterDto) {
        String parameterName = parameterDto.getName();
        for (InputLevelDto inputLevelDto : parameterDto.getInputLevels()) {
            validateOne(inputLevelDto, parameterName);
        }
    }


    private void validateOne(InputLevelDto inputLevelDto, String parameterName) {
        String code = inputLevelDto.getCode();
        String source = inputLevelDto.getSource();
        // A source that is null, empty or whitespace is skipped with a warning rather than
        // rejected, so such a level never fails this check.
        if(StringUtils.isBlank(source)) {
            log.warn("Source property is blank for input level {} in a parameter {}, skipping validation.", code, parameterName);
            return;
        }
        // ReferencePrefix decides whether the source is a reference; anything else is treated as a
        // literal value and passes.
        boolean isNotReference = !ReferencePrefix.isReference(source);
        if (isNotReference) {
            log.debug("{} is basic value for input level {} in a parameter {}, skipping validation.", source, code, parameterName);
            return;
        }

        // skip the three-character reference prefix
        String sourceName = source.trim().substring(3);

        // The comparison is exact and case-sensitive, and uses the parameter's name, not its code,
        // so a reference that differs only in case is not treated as recursive.
        if (sourceName.equals(parameterName)) {
            throw new RecursiveInputSourceDefinitionFoundException(Messages.message("parameter.validation.error.input.source.recursive.definition", source, code, parameterName));
        } else {
            log.debug("{} is proper reference for input level {} in a parameter {}. Successfully validated", source, code, parameterName);
        }
    }
}
