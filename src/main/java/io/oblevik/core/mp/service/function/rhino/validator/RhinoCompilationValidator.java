/*
 * Checks that a script function body compiles under Rhino, without running it. It wraps the
 * preprocessed body in a temporary function that takes the given args and appends the standard
 * helper functions. It then compiles the result in strict mode and lets
 * CompilationValidationErrorReporter record the issues into the given ValidationResult.
 * createFullBody has to run before the reporter is built, because it sets bodyLines, which the
 * reporter uses to clamp line numbers.
 */
package io.oblevik.core.mp.service.function.rhino.validator;

import io.oblevik.core.mp.service.function.FunctionBodyValidator;
import io.oblevik.core.mp.service.function.ValidationResult;
import io.oblevik.runtime.invoker.RhinoPreprocessor;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

@Slf4j
public class RhinoCompilationValidator implements FunctionBodyValidator {

    private static final int INITIAL_EXTENT = 256;

    /**
     * Rhino level -1 selects interpreted mode, so no bytecode is generated.
     */
    private static final int OPTIMIZATION_LEVEL = -1;

    private static final String TEMP_FUNCTION_NAME = "__compilation_verifier_function";

    private final String body;
    private final String args;

    /**
     * Set by createFullBody and read when the error reporter is created.
     */
    private int bodyLines = 0;

    public RhinoCompilationValidator(String body, String args) {
        this.body = body;
        this.args = args;
    }

    @Override
    public ValidationResult validateAndDecorate(ValidationResult resultToDecorate) {
        String fullBody = createFullBody(this.args, this.body);

        compileAndApplyErrors(fullBody, resultToDecorate);

        return resultToDecorate;
    }

    private void compileAndApplyErrors(String fullBody, ValidationResult resultToDecorate) {
        log.trace("validating rhino function: \n{}", fullBody);
        ContextFactory cf = new ContextFactory() {
            @Override
            protected boolean hasFeature(Context cx, int featureIndex) {
                // Forces strict mode so that Rhino reports stricter diagnostics as warnings or
                // errors.
                if (featureIndex == Context.FEATURE_STRICT_MODE) {
                    return true;
                }
                return super.hasFeature(cx, featureIndex);
            }
        };
        Context cx = cf.enterContext();
        cx.setOptimizationLevel(OPTIMIZATION_LEVEL);
        cx.setErrorReporter(new CompilationValidationErrorReporter(resultToDecorate, TEMP_FUNCTION_NAME, this.bodyLines));

        try {
            Scriptable scope = cx.initStandardObjects();
            cx.compileFunction(scope, fullBody, "", 0, null);
        } catch (EvaluatorException e) {
            log.trace(e.getMessage());
            // do nothing, as this error has been already reported in the error reporter
        } finally {
            // Releases the context entered above, even when compilation throws.
            Context.exit();
        }
    }

    /**
     * The body starts right after the header's newline and the helpers come after it, so helper
     * lines fall beyond bodyLines.
     */
    private String createFullBody(String args, String rawBody) {
        String body = new RhinoPreprocessor(rawBody).preprocess().get();
        StringBuilder sb = new StringBuilder(body.length() + INITIAL_EXTENT);
        sb.append("function ").append(TEMP_FUNCTION_NAME);
        sb.append('(');
        if (StringUtils.isNotBlank(args)) {
            sb.append(args);
        }
        sb.append(") {");
        sb.append('\n');
        sb.append(body);
        // split drops trailing empty pieces, so trailing newlines do not add lines. An empty body
        // counts as 1.
        this.bodyLines = body.split("\n").length;
        sb.append('\n');
        appendStandardFunctions(sb);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Declares helper functions inside the wrapper so body code calling them compiles against the
     * same definitions it uses at run time. The short names _int, _bool and _str are declared as
     * forwarding to the long-named helpers.
     */
    void appendStandardFunctions(StringBuilder sb) {
        appendLine(sb, "//#std::begin");

        appendStdFunction(sb, "_integer", "type.getInteger");
        appendStdFunction(sb, "_number", "type.getNumber");
        appendStdFunction(sb, "_decimal", "type.getDecimal");
        appendStdFunction(sb, "_date", "type.getDate");
        appendStdFunction(sb, "_boolean", "type.getBoolean");
        appendStdFunction(sb, "_string", "type.getString");

        appendStdFunction(sb, "_int", "_integer");
        appendStdFunction(sb, "_bool", "_boolean");
        appendStdFunction(sb, "_str", "_string");

        appendStdFunction2arg(sb, "_num", "type.getNumber");
        appendStdFunction2arg(sb, "_dec", "type.getDecimal");

        appendLine(sb, "//#std::end");

    }

    void appendStdFunction(StringBuilder sb, String f1, String f2) {
        appendLine(sb, String.format("function %s(x){return %s(x);}", f1, f2));
    }

    void appendStdFunction2arg(StringBuilder sb, String f1, String f2) {
        // For "_num" this yields: function _num(x,y){return y===undefined ? type.getNumber(x) :
        // type.getNumber(x,y);}, passing the second argument only when one was given.
        appendLine(sb, String.format("function %s(x,y){return y===undefined ? %s(x) : %s(x,y);}", f1, f2, f2));
    }

    void appendLine(StringBuilder sb, String line) {
        sb.append(line).append('\n');
    }
}
