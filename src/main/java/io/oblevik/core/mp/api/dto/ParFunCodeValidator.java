/*
 * Spring Validator for a String code. It checks the allowed characters, a 200-character limit and
 * the cell-value prefix rule. The checks run independently, so one code can collect several
 * errors.
 */
package io.oblevik.core.mp.api.dto;

import io.oblevik.common.exception.OblevikException;
import io.oblevik.core.exports.CellValuePrefixValidator;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class ParFunCodeValidator implements Validator {

    private static final int MAX_LENGTH = 200;
    /**
     * Character-class body of word characters, dot and hyphen, shared with ParFunNameValidator.
     */
    public static final String MAIN_PATTERN = "\\w.-";

    private static final String FULL_PATTERN = "[" + MAIN_PATTERN + "]+";
    private static final Pattern FULL_PATTERN_COMPILED = Pattern.compile(FULL_PATTERN);


    @Override
    public boolean supports(Class<?> clazz) {
        return String.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        String code = (String) target;

        // The pattern requires at least one character, so an empty code is rejected here.
        if (!FULL_PATTERN_COMPILED.matcher(code).matches()) {
            errors.reject("code", Messages.message("common.parFun.code.pattern"));
        }

        // Runs even after a pattern failure: a 250-letter code passes the pattern but is rejected
        // here.
        if (code.length() > MAX_LENGTH) {
            errors.reject("code", Messages.message("common.parFun.code.max.length", MAX_LENGTH));
        }

        // A prefix failure is reported as an error on the code instead of being thrown.
        try {
            CellValuePrefixValidator.validate(code);
        } catch (OblevikException e) {
            errors.reject("code", Messages.message("export.cell-value.invalid-prefix", code));
        }
    }
}
