/*
 * Checks that a Groovy script compiles by handing its text to a shared cached Groovy shell, then
 * adds each reported problem as an error on the result it is given.
 */
package io.oblevik.core.mp.service.function.groovy.validator;

import io.oblevik.core.mp.service.function.FunctionBodyValidator;
import io.oblevik.core.mp.service.function.ValidationResult;
import io.oblevik.runtime.function.groovy.shell.CachedGroovyShell;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;

public class GroovyCompilationValidator implements FunctionBodyValidator {
    /**
     * Static, so one shell is shared by every validator instance.
     */
    private final static CachedGroovyShell SHELL_INSTANCE = new CachedGroovyShell(new FunctionLoggerCreator());
    private final String scriptText;

    public GroovyCompilationValidator(String scriptText) {
        this.scriptText = scriptText;
    }

    /**
     * The result passed in must be a GroovyValidationResult, otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public ValidationResult validateAndDecorate(ValidationResult resultToDecorate) {
        ((GroovyValidationResult) resultToDecorate).addErrors(SHELL_INSTANCE.validate(scriptText));
        return resultToDecorate;
    }
}
