/*
 * Runs JavaScript bodies through RhinoFunctionInvoker. Bodies use the helpers _int, str, math and
 * log, and results are converted to Java values. Log calls must reach the listeners of the shared
 * FunctionLoggerCreator only at or above the function's level, and errors must carry lines counted
 * within the body. RhinoPreprocessor must normalise the raw text without changing its line count,
 * and surplus arguments must be rejected.
 */
package io.oblevik.runtime.invoker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.FunctionExecutionException;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.event.Level;

class RhinoFunctionInvokerTest {

    /**
     * The logger creator is kept in a field so a test can add listeners to the same instance the
     * invoker logs through.
     */
    private final FunctionLoggerCreator loggers = new FunctionLoggerCreator();
    private final RhinoFunctionInvoker invoker = new RhinoFunctionInvoker(loggers);

    private static FunctionDefinition fn(String args, String body) {
        // Every definition logs at INFO, so debug calls are filtered out and warn calls pass.
        return FunctionDefinition.builder().uid("f@1").name("f").type("rhino").arguments(args).body(body)
                .logLevel(FunctionLogLevel.INFO).build();
    }

    @Test
    void runsBodyOnArgumentsContextAndHelpers() {
        String body = String.join("\n",
                "var base = _int(ctx.get('age'));",
                "if (str.isBlank(name)) {",
                "  return base + factor;",
                "}",
                "return str.upper(name) + ':' + math.mul(base, factor);");
        // The age is stored as the string "40", and _int turns it into the number 40.
        OblevikContext ctx = new OblevikContext().set("age", "40");

        // "ann" is not blank, so the result is "ANN" plus ':' plus math.mul(40, 1.5), which is 60;
        // with "" the body returns 40 + 2, which must equal the integer 42.
        assertThat(invoker.invoke(fn("ctx, name, factor", body), ctx, "ann", new BigDecimal("1.5"))).isEqualTo("ANN:60");
        assertThat(invoker.invoke(fn("ctx, name, factor", body), ctx, "", 2)).isEqualTo(42);
    }

    @Test
    void recompilesWhenTheBodyChangesAndConvertsResults() {
        // Both definitions share uid "f@1" but differ in body, so the second result is only right
        // if the changed body is compiled again; a JS array comes back as a Java List and
        // undefined as null.
        assertThat(invoker.invoke(fn("ctx", "return [1, 'a'];"), null)).isEqualTo(List.of(1, "a"));
        assertThat(invoker.invoke(fn("ctx", "return undefined;"), null)).isNull();
    }

    @Test
    void logsThroughTheListenersAboveTheFunctionLevel() {
        List<String> messages = new ArrayList<>();
        loggers.addListener((level, msg) -> messages.add(level + " " + msg));

        // DEBUG is below the INFO level of the function, so only the warn message reaches the
        // listener.
        invoker.invoke(fn("ctx", "log.debug('hidden'); log.warn('shown'); return 1;"), null);

        assertThat(messages).containsExactly(Level.WARN + " shown");
    }

    @Test
    void reportsRuntimeErrorsAtTheLineOfTheBody() {
        String body = "var a = 1;\n\nvar b = a.missing.x;\nreturn b;";

        assertThatThrownBy(() -> invoker.invoke(fn("ctx", body), null))
                .isInstanceOf(FunctionExecutionException.class)
                .satisfies(e -> assertThat(((FunctionExecutionException) e).getLine()).isEqualTo(3));
    }

    @Test
    void reportsSyntaxErrorsAtTheLineOfTheBody() {
        String body = "var a = 1;\r\nvar b = ;\r\nreturn a;";

        assertThatThrownBy(() -> invoker.invoke(fn("ctx", body), null))
                .isInstanceOf(FunctionExecutionException.class)
                .satisfies(e -> assertThat(((FunctionExecutionException) e).getLine()).isEqualTo(2));
    }

    @Test
    void preprocessorKeepsTheLineCount() {
        // The raw text starts with a byte order mark, has a no-break space between var and b, and
        // mixes a CRLF ending with a lone CR ending.
        String raw = "\uFEFFvar a = 1;\r\nvar\u00A0b = 2;\rreturn a + b;\n";

        String processed = new RhinoPreprocessor(raw).preprocess().get();

        // The byte order mark is dropped, the no-break space becomes a plain space and both ending
        // forms become '\n'.
        assertThat(processed).isEqualTo("var a = 1;\nvar b = 2;\nreturn a + b;\n");
        // Three lines remain, since split drops the empty piece after the final '\n'.
        assertThat(processed.split("\n")).hasSize(3);
    }

    @Test
    void rejectsMoreArgumentsThanDeclared() {
        // The two declared arguments take the null context and one value, so the second value is
        // one too many.
        assertThatThrownBy(() -> invoker.invoke(fn("ctx, a", "return a;"), null, 1, 2))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
