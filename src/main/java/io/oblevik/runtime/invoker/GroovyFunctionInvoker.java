/*
 * Runs Groovy function bodies: invoke builds the script variables from the completed globals, ctx
 * and the bound arguments, hands them to the shell, and turns compile and runtime failures into
 * FunctionExecutionException with a body line when one is found. Compiled scripts are held by the
 * shell rather than the inherited cache, so both invalidation methods forward to it.
 */
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.FunctionExecutionException;
import io.oblevik.runtime.function.groovy.shell.CachedGroovyShell;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.rhino.ScriptGlobals;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;

/**
 * Runs Groovy function bodies through a CachedGroovyShell. The script sees the global objects, {@code ctx},
 * {@code log} and its arguments as variables. In secured mode the shell rejects process, file, network and
 * reflection access at compile time.
 */
public class GroovyFunctionInvoker extends AbstractFunctionInvoker<Void> {

    /**
     * volatile because setSecured may replace the shell while other threads are invoking
     * functions, and they must see the new instance.
     */
    private volatile CachedGroovyShell shell;

    public GroovyFunctionInvoker(FunctionLoggerCreator loggerCreator) {
        super(loggerCreator);
        this.shell = new CachedGroovyShell(getLoggerCreator());
    }

    public void setSecured(boolean secured) {
        this.shell = new CachedGroovyShell(getLoggerCreator(), secured);
    }

    @Override
    public Object invoke(FunctionDefinition function, ParamContext ctx, Object... args) {
        Map<String, Object> variables = new HashMap<>(ScriptGlobals.complete(globals));
        variables.put("ctx", ctx);
        // Arguments are added last, so an argument named like a global or ctx replaces it; a
        // leading ctx formal is bound to the same context.
        variables.putAll(bindArguments(function, ctx, args));
        try {
            return shell.run(function, variables);
        } catch (MultipleCompilationErrorsException e) {
            Message first = e.getErrorCollector().getErrors().isEmpty() ? null : e.getErrorCollector().getErrors().get(0);
            int line = first instanceof SyntaxErrorMessage syntax ? syntax.getCause().getLine() : 0;
            throw new FunctionExecutionException(function.getName(), line, e.getMessage(), e);
        } catch (CompilationFailedException e) {
            throw new FunctionExecutionException(function.getName(), 0, e.getMessage(), e);
        } catch (FunctionExecutionException e) {
            // Exceptions already tied to a function pass through unchanged instead of being
            // wrapped twice.
            throw e;
        } catch (RuntimeException e) {
            throw new FunctionExecutionException(function.getName(), lineOf(e), String.valueOf(e.getMessage()), e);
        }
    }

    @Override
    public void invalidate(String uid) {
        shell.invalidate(uid);
    }

    @Override
    public void invalidateAll() {
        shell.invalidateAll();
    }

    /**
     * The body line of the innermost frame of the script class, 0 when none.
     */
    private static int lineOf(Throwable e) {
        for (StackTraceElement el : e.getStackTrace()) {
            if (el.getFileName() != null && el.getFileName().startsWith("OblevikFunction") && el.getLineNumber() > 0) {
                return el.getLineNumber();
            }
        }
        return 0;
    }
}
