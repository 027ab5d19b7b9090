/*
 * Drives the function validators through the Spring context. A whole FunctionDto goes through
 * FunctionDtoValidator, which records errors into a Spring Errors binding, and the Rhino and
 * Groovy compilation validators are also called directly on bare source. The tests expect a broken
 * body to report its failing line and a compiling body to pass. They also expect formal arguments
 * to be checked for a name and, for the specified-class type, for a class name.
 */
package io.oblevik.jobs.function;

import static io.oblevik.jobs.function.FunctionJobs.groovy;
import static io.oblevik.jobs.function.FunctionJobs.rhino;
import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.JobTestSupport;
import io.oblevik.core.domain.mp.functions.FunctionArgumentDataType;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionDtoValidator;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDtoValidator;
import io.oblevik.core.mp.service.function.ValidationMessageType;
import io.oblevik.core.mp.service.function.ValidationResult;
import io.oblevik.core.mp.service.function.groovy.validator.GroovyCompilationValidator;
import io.oblevik.core.mp.service.function.groovy.validator.GroovyValidationResult;
import io.oblevik.core.mp.service.function.rhino.validator.RhinoCompilationValidator;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;

/** F2: compile a function body / its arguments and report the errors by line. */
class FunctionValidationJobTest extends JobTestSupport {

    @Autowired
    FunctionDtoValidator functionDtoValidator;
    @Autowired
    FunctionFormalArgumentDtoValidator argumentValidator;

    /**
     * Wraps the DTO in a fresh BeanPropertyBindingResult named "function", so each call starts
     * with no errors and field errors are keyed by DTO property names such as "impl".
     */
    private Errors validate(FunctionDto dto) {
        Errors errors = new BeanPropertyBindingResult(dto, "function");
        functionDtoValidator.validate(dto, errors);
        return errors;
    }

    @Test
    void brokenRhinoBodyIsRejectedOnImplWithItsLine() {
        // The syntax error sits on the second line of the body, after the newline, so the error
        // must carry 2 among its message arguments.
        Errors errors = validate(rhino("fnF2Bad", "FNP2", "ctx, a", "var b = a;\nreturn (b + ;"));

        assertThat(errors.getFieldErrors("impl")).isNotEmpty().allSatisfy(e -> {
            assertThat(e.getCode()).isEqualTo("parametrization.functions.validation.compilation");
            assertThat(e.getArguments()).contains(2);
        });
    }

    @Test
    void compilingBodiesPassAndBrokenGroovyIsRejected() {
        assertThat(validate(rhino("fnF2Ok", "FNP2", "ctx, a", "var b = a;\nreturn _int(b) + 1;")).hasErrors()).isFalse();
        assertThat(validate(groovy("fnF2GOk", "FNP2", "ctx, a", "def b = a\nreturn b + 1")).hasErrors()).isFalse();
        // This has the same two-line shape as the passing Groovy body, but the expression after +
        // is missing, so at least one error is expected.
        assertThat(validate(groovy("fnF2GBad", "FNP2", "ctx, a", "def b = a\nreturn b +")).hasErrors()).isTrue();
    }

    @Test
    void rhinoValidatorReportsLineWithinTheBodyAndGroovyItsSourceLine() {
        ValidationResult rhinoResult = new RhinoCompilationValidator("var x = 1;\n\nx = (;\n", "ctx")
                .validateAndDecorate(new ValidationResult());
        assertThat(rhinoResult.isError()).isTrue();
        assertThat(rhinoResult.getMessages()).anySatisfy(m -> {
            assertThat(m.getType()).isEqualTo(ValidationMessageType.ERROR);
            assertThat(m.getLineNumber()).isEqualTo(3);
        });

        // For Groovy only a positive line number is checked, not an exact one, and a
        // GroovyValidationResult is the object passed in to be decorated.
        ValidationResult groovyResult = new GroovyCompilationValidator("def a = 1\ndef b = (\n")
                .validateAndDecorate(new GroovyValidationResult());
        assertThat(groovyResult.isError()).isTrue();
        assertThat(groovyResult.getMessage(0).getLineNumber()).isGreaterThan(0);
    }

    @Test
    void pythonCheckIsSkippedWithoutAPythonRuntime() {
        // oblevik.support.python=false: no Python runtime, so the body is not compiled
        assertThat(validate(FunctionJobs.python("fnF2Py", "FNP2", "ctx", "return (")).hasErrors()).isFalse();
    }

    @Test
    void argumentNeedsANameAndASpecifiedClassNeedsAClassName() {
        // A name of a single space counts as blank, so exactly one error on "name" is expected.
        FunctionFormalArgumentDto blank = new FunctionFormalArgumentDto(FunctionArgumentDataType.OBJECT, " ");
        Errors blankErrors = new BeanPropertyBindingResult(blank, "argument");
        argumentValidator.validate(blank, blankErrors);
        assertThat(blankErrors.getFieldErrorCount("name")).isEqualTo(1);

        // The name is valid here, so the only error expected is on specifiedClassCanonicalName,
        // which shows that the class-name rule applies to SPECIFIED_CLASS arguments.
        FunctionFormalArgumentDto noClass = new FunctionFormalArgumentDto(FunctionArgumentDataType.SPECIFIED_CLASS, "a");
        Errors classErrors = new BeanPropertyBindingResult(noClass, "argument");
        argumentValidator.validate(noClass, classErrors);
        assertThat(classErrors.getFieldErrorCount("name")).isZero();
        assertThat(classErrors.getFieldErrorCount("specifiedClassCanonicalName")).isEqualTo(1);
    }
}
