/*
 * Runs Python bodies through PythonFunctionInvoker, built here with an empty list as its second
 * argument. Bodies use return at top level; results come back as Java values, and both a syntax
 * error found by validate and an exception raised by the body must become
 * FunctionExecutionException carrying the line within the body.
 */
package io.oblevik.runtime.invoker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.FunctionExecutionException;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.invoker.python.PythonFunctionInvoker;

import java.util.List;

import org.junit.jupiter.api.Test;

class PythonFunctionInvokerTest {

    private final PythonFunctionInvoker invoker = new PythonFunctionInvoker(new FunctionLoggerCreator(), List.of());

    @Test
    void runsBodyOnArguments() {
        FunctionDefinition f = FunctionDefinition.builder().uid("p").name("p").type("python").arguments("ctx, a, b")
                .body("if a > b:\n    return str.upper('x')\nreturn a * b").build();

        // Since 5 > 2 the branch returns "X"; with 2 and 5 the product 10 must come back equal to
        // the Java integer 10.
        assertThat(invoker.invoke(f, null, 5, 2)).isEqualTo("X");
        assertThat(invoker.invoke(f, null, 2, 5)).isEqualTo(10);
    }

    @Test
    void validationThrowsWithTheLineOfTheBody() {
        // validate takes a name, the body and the argument list, and a valid body returns without
        // throwing.
        invoker.validate("ok", "x = 1\nreturn x", "ctx");

        assertThatThrownBy(() -> invoker.validate("bad", "x = 1\n\nif x >:\n    return x", "ctx"))
                .isInstanceOf(FunctionExecutionException.class)
                .satisfies(e -> assertThat(((FunctionExecutionException) e).getLine()).isEqualTo(3));
    }

    @Test
    void raisedErrorThrowsWithItsMessageAndLine() {
        FunctionDefinition f = FunctionDefinition.builder().uid("r").name("r").type("python").arguments("ctx, age")
                .body("if age < 0:\n    raise ValueError('bad age')\nreturn age").build();

        assertThatThrownBy(() -> invoker.invoke(f, null, -1))
                .isInstanceOf(FunctionExecutionException.class)
                .hasMessageContaining("bad age")
                .satisfies(e -> assertThat(((FunctionExecutionException) e).getLine()).isEqualTo(2));
    }
}
