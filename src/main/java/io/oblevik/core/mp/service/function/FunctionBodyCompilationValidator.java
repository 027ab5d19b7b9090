/*
 * Validates function implementation DTOs by compiling their body: validate casts the target,
 * createValidator picks a compiler for the Rhino, Groovy or Python type, and every ERROR message
 * the compiler returns becomes a rejection of the "body" field. Python is run through
 * validate(impl), while Rhino and Groovy fill a fresh result through validateAndDecorate, with
 * Groovy getting a GroovyValidationResult. A type with no compiler produces no errors at all.
 */
package io.oblevik.core.mp.service.function;

import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplValidator;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.service.function.groovy.validator.GroovyCompilationValidator;
import io.oblevik.core.mp.service.function.groovy.validator.GroovyValidationResult;
import io.oblevik.core.mp.service.function.python.PythonCompilationValidator;
import io.oblevik.core.mp.service.function.rhino.validator.FunctionValidationMessage;
import io.oblevik.core.mp.service.function.rhino.validator.RhinoCompilationValidator;
import io.oblevik.runtime.function.FunctionType;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;

/**
 * Compiles the body of a Rhino, Groovy or Python implementation and rejects its "body" with one
 * error per compilation error (code {@value #ERROR_CODE}, arguments: message, line). Flows have
 * no body to compile.
 */
@Component
@RequiredArgsConstructor
public class FunctionBodyCompilationValidator implements FunctionImplValidator {

    static final String ERROR_CODE = "parametrization.functions.validation.compilation";

    private final FunctionCacheManager functionCacheManager;

    @Override
    public boolean supports(Class<?> clazz) {
        return FunctionImplDto.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        // The cast throws ClassCastException for a target that is not a FunctionImplDto; supports
        // admits only FunctionImplDto and its subclasses.
        FunctionImplDto impl = (FunctionImplDto) target;
        FunctionBodyValidator validator = createValidator(impl);
        // A null validator means the type has no compilation check, so nothing is rejected.
        if (validator == null) {
            return;
        }
        // The Python validator is built without a body, so it is handed the whole implementation;
        // the Rhino and Groovy validators already hold their body and only need a result to fill.
        ValidationResult result = FunctionType.PYTHON.isEqualTo(impl.getType())
                ? validator.validate(impl)
                : validator.validateAndDecorate(FunctionType.GROOVY.isEqualTo(impl.getType())
                        ? new GroovyValidationResult() : new ValidationResult());
        for (FunctionValidationMessage m : result.getMessages()) {
            if (m.getType() == ValidationMessageType.ERROR) {
                errors.rejectValue("body", ERROR_CODE, new Object[] {m.getMessage(), m.getLineNumber()},
                        "line " + m.getLineNumber() + ": " + m.getMessage());
            }
        }
    }

    private FunctionBodyValidator createValidator(FunctionImplDto impl) {
        String type = impl.getType();
        // A null body is compiled as empty text rather than failing with a null pointer.
        String body = impl.getBody() != null ? impl.getBody() : "";
        if (FunctionType.RHINO.isEqualTo(type)) {
            // JavaScript takes argument names only
            return new RhinoCompilationValidator(body,
                    FunctionFormalArgumentDto.toLegacyArgs(impl.getArguments()));
        } else if (FunctionType.GROOVY.isEqualTo(type)) {
            return new GroovyCompilationValidator(body);
        } else if (FunctionType.PYTHON.isEqualTo(type)) {
            // The Python check goes through the shared invoker held by the cache manager.
            return new PythonCompilationValidator(functionCacheManager.getPythonFunctionInvoker());
        }
        return null;
    }
}
