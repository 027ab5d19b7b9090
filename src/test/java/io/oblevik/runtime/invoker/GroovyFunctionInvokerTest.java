/*
 * Runs Groovy bodies through GroovyFunctionInvoker, where the first declared argument receives the
 * context passed to invoke and the others receive the remaining values in order. Failures at run
 * time and compile failures met during a call must both surface as FunctionExecutionException
 * carrying the line number counted within the body. CachedGroovyShell.validate is expected to
 * return syntax errors as messages, and secured mode must block process access while ordinary code
 * still runs.
 */
package io.oblevik.runtime.invoker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.FunctionExecutionException;
import io.oblevik.runtime.function.groovy.shell.CachedGroovyShell;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;

import java.util.List;

import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.junit.jupiter.api.Test;

class GroovyFunctionInvokerTest {

    private final GroovyFunctionInvoker invoker = new GroovyFunctionInvoker(new FunctionLoggerCreator());

    private static FunctionDefinition fn(String args, String body) {
        // Every definition shares uid "g@1" and name "g" and differs only in its argument list and
        // body.
        return FunctionDefinition.builder().uid("g@1").name("g").type("groovy").arguments(args).body(body).build();
    }

    @Test
    void runsBodyOnArgumentsAndContext() {
        // With qty 3 and price 50 the total is 150, above 100, so the result is "big"; with price
        // 10 it is 30, so the label goes through str.upper, which the body uses without declaring
        // it.
        String body = "def total = (ctx.get('qty') as int) * price\nreturn total > 100 ? 'big' : str.upper(label)";
        OblevikContext ctx = new OblevikContext().set("qty", 3);

        assertThat(invoker.invoke(fn("ctx, price, label", body), ctx, 50, "x")).isEqualTo("big");
        assertThat(invoker.invoke(fn("ctx, price, label", body), ctx, 10, "small")).isEqualTo("SMALL");
    }

    @Test
    void reportsRuntimeErrorsAtTheLineOfTheBody() {
        String body = "def a = 1\ndef b = null\nreturn b.length()";

        assertThatThrownBy(() -> invoker.invoke(fn("ctx", body), null))
                .isInstanceOf(FunctionExecutionException.class)
                .satisfies(e -> assertThat(((FunctionExecutionException) e).getLine()).isEqualTo(3));
    }

    @Test
    void reportsCompilationErrorsOfARunAtTheLineOfTheBody() {
        assertThatThrownBy(() -> invoker.invoke(fn("ctx", "def a = 1\ndef b = 2\nreturn a +* b"), null))
                .isInstanceOf(FunctionExecutionException.class)
                .satisfies(e -> assertThat(((FunctionExecutionException) e).getLine()).isEqualTo(3));
    }

    @Test
    void validationReportsSyntaxErrorsWithTheirLines() {
        CachedGroovyShell shell = new CachedGroovyShell(new FunctionLoggerCreator());

        // The undefined b is not a syntax error, so validate returns an empty list.
        assertThat(shell.validate("def a = 1\nreturn a + b")).isEmpty();
        List<Message> errors = shell.validate("def a = 1\n\ndef b = (a +\nreturn b");

        assertThat(errors).isNotEmpty().allMatch(SyntaxErrorMessage.class::isInstance);
        assertThat(((SyntaxErrorMessage) errors.get(0)).getCause().getLine()).isBetween(3, 4);
    }

    @Test
    void securedModeRejectsProcessAccess() {
        // setSecured changes this test's own invoker, since JUnit creates a new test instance for
        // each test method.
        invoker.setSecured(true);

        assertThatThrownBy(() -> invoker.invoke(fn("ctx", "System.exit(1)"), null))
                .isInstanceOf(FunctionExecutionException.class);
        // Plain collection code still runs in secured mode, and [1, 2].sum() gives 3.
        assertThat(invoker.invoke(fn("ctx", "return [1, 2].sum()"), null)).isEqualTo(3);
    }
}
