/*
 * Rhino error reporter that writes compile warnings and errors into a ValidationResult. It maps
 * line numbers back onto the user's function body and strips the temporary wrapper function name
 * out of the messages.
 */
package io.oblevik.core.mp.service.function.rhino.validator;

import io.oblevik.core.mp.service.function.ValidationResult;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

public class CompilationValidationErrorReporter implements ErrorReporter {

    private final ValidationResult resultToDecorate;

    private final String tempFunctionName;

    /**
     * Line count of the user body. Any line reported beyond it comes from the appended helper code
     * or the closing brace.
     */
    private final int bodyLines;

    public CompilationValidationErrorReporter(ValidationResult resultToDecorate, String tempFunctionName, int bodyLines) {
        this.resultToDecorate = resultToDecorate;
        this.tempFunctionName = tempFunctionName;
        this.bodyLines = bodyLines;
    }

    @Override
    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
        int actualLine = actualLine(line);
        this.resultToDecorate.addWarning(buildMessage(message, sourceName, actualLine, lineSource, lineOffset), actualLine);
    }

    @Override
    public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        int actualLine = actualLine(line);
        this.resultToDecorate.addError(buildMessage(message, sourceName, actualLine, lineSource, lineOffset), actualLine);
    }

    @Override
    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // Runtime errors are not recorded in the result; only the message is carried into the
        // returned exception.
        return new EvaluatorException(message);
    }

    private int actualLine(int line) {
        return (line > bodyLines)? bodyLines : line;
    }

    private String buildMessage(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // Produces text like "Compilation issue at 3:7: ..." with the wrapper name removed. The
        // name is used as a regex, and it contains only letters and underscores.
        return "Compilation issue at " + line + ":" + lineOffset + ": " + message.replaceAll(this.tempFunctionName, "");
    }

}
