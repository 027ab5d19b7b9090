/*
 * Rejects a parameter whose input or output level codes contain characters outside the allowed
 * pattern. Both level lists are checked before anything is thrown, so the single exception message
 * names the offending codes from both lists at once.
 */
package io.oblevik.core.mp.service.parameter.validator;

import io.oblevik.common.utils.Messages;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import static java.lang.String.format;
import static java.util.stream.Collectors.joining;

@Slf4j
@Component
class ParameterWithNotAllowedCharInLevelCodeValidator implements ParameterValidator {
    /**
     * Because of the * quantifier, an empty code matches and passes.
     */
    private final static Pattern PATTERN = Pattern.compile("[a-zA-Z-_0-9.]*");

    @Override
    public void validate(ParameterDto parameterDto) {
        Set<String> invalidInputLevelCodes = getInvalidCodes(parameterDto.getInputLevels());
        Set<String> invalidOutputLevelCodes = getInvalidCodes(parameterDto.getOutputLevels());

        if(isNotEmpty(invalidInputLevelCodes, invalidOutputLevelCodes)) {
            String message = Messages.message("parameter.with.not.allowed.char.in.level.code.exception", parameterDto.getCode(), getFormattedCodes(invalidInputLevelCodes, invalidOutputLevelCodes));
            throw new ParameterWithNotAllowedCharInLevelCodeException(message);
        }
    }

    /**
     * matches() requires the whole code to fit the pattern, so a code such as "a b" fails on the
     * space. Collecting into a set reports a duplicated invalid code only once per list.
     */
    private Set<String> getInvalidCodes(List<? extends ParameterLevelDto> parameterLevelDto) {
        return parameterLevelDto.stream()
                .map(ParameterLevelDto::getCode)
                .filter(code -> !PATTERN.matcher(code).matches())
                .collect(Collectors.toSet());
    }

    private boolean isNotEmpty(Set<String> invalidInputLevelCodes, Set<String> invalidOutputLevelCodes) {
        return !invalidInputLevelCodes.isEmpty() || !invalidOutputLevelCodes.isEmpty();
    }

    /**
     * Each code is quoted and the codes are joined with commas, input codes first, as in 'a
     * b','x$'. Order within each list is set iteration order, not level order, and a code that is
     * invalid in both lists appears twice.
     */
    private String getFormattedCodes(Set<String> invalidInputLevelCodes, Set<String> invalidOutputLevelCodes) {
        return Stream.of(invalidInputLevelCodes, invalidOutputLevelCodes)
                .flatMap(Collection::stream)
                .map(code -> format("'%s'", code))
                .collect(joining(","));
    }
}
