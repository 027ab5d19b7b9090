/*
 * Simulates single functions and flows in a sandbox context holding who = "Ann" and checks both
 * the returned value and the evaluation result left in that context. Arguments are supplied as
 * FunctionArgumentValueSource entries keyed by function code and argument name. An unknown
 * function, a missing argument or a read of an absent property gives status INVALID, and the
 * result records which properties were tracked. All calls use one default
 * TestRunningConfiguration.
 */
package io.oblevik.jobs.test;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.context.Context;
import io.oblevik.core.mp.context.evaluation.EvaluationStatus;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.context.ContextInspector;
import io.oblevik.core.mp.service.test.TestRunningConfiguration;
import io.oblevik.core.mp.service.test.TestRunningService;
import io.oblevik.core.mp.service.test.TestSimulator;
import io.oblevik.core.mp.test.arguments.FunctionArgumentValueSource;
import io.oblevik.runtime.flow.FlowResult;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** T3: simulate one function or flow in a sandbox, timed, with its evaluation result. */
class SimulationJobTest extends JobTestSupport {

    @Autowired
    TestSimulator testSimulator;
    @Autowired
    TestRunningService testRunningService;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    ContextInspector contextInspector;

    /**
     * Default configuration built with no options, shared by every test.
     */
    private static final TestRunningConfiguration PLAIN = TestRunningConfiguration.builder().build();

    private Context sandbox(String profile) {
        return new Context(contextInspector, profile).set("who", "string", "Ann");
    }

    @Test
    void simulatesAFunctionWithAnArgumentAndTheContext() {
        signIn("tc_t3a", "TCP3");
        // The argument source supplies a = "5", so the body yields "v=" + "5" + "/" + "Ann" =
        // "v=5/Ann".
        Functions.rhino(functionManager, "fnT3Join", "TCP3", "ctx, a", "return 'v=' + a + '/' + ctx.get('who');");
        Context context = sandbox("TCP3");

        Object value = testSimulator.simulateFunction("fnT3Join", context,
                List.of(new FunctionArgumentValueSource("fnT3Join", "a", "5")), "TCP3", PLAIN);

        assertThat(value).isEqualTo("v=5/Ann");
        assertThat(context.getResult().getStatus()).isEqualTo(EvaluationStatus.OK);
        assertThat(context.getResult().getEvaluationTime()).isGreaterThanOrEqualTo(0);
    }

    @Test
    void unknownFunctionOrMissingArgumentMakesTheResultInvalid() {
        signIn("tc_t3b", "TCP3");
        Functions.rhino(functionManager, "fnT3NeedsArg", "TCP3", "ctx, a", "return a;");

        Context unknown = sandbox("TCP3");
        // Unknown code: the simulation returns null and marks the context's result INVALID.
        assertThat(testSimulator.simulateFunction("fnT3Nothing", unknown, List.of(), "TCP3", PLAIN)).isNull();
        assertThat(unknown.getResult().getStatus()).isEqualTo(EvaluationStatus.INVALID);

        Context noArg = sandbox("TCP3");
        assertThat(testSimulator.simulateFunction("fnT3NeedsArg", noArg, List.of(), "TCP3", PLAIN)).isNull();
        assertThat(noArg.getResult().getStatus()).isEqualTo(EvaluationStatus.INVALID);
        // A missing argument shows up as a tracked property named by code and argument,
        // "fnT3NeedsArg#a".
        assertThat(noArg.getResult().getTrackedProperties()).anySatisfy(p -> assertThat(p.getProperty().getName()).isEqualTo("fnT3NeedsArg#a"));
    }

    @Test
    void simulatesAFlowWithItsPositionalArguments() {
        signIn("tc_t3c", "TCP3");
        Functions.flow(functionManager, "fnT3Flow", "TCP3", Functions.DOUBLE_FLOW);

        Object value = testSimulator.simulateFlow("fnT3Flow", sandbox("TCP3"),
                List.of(new FunctionArgumentValueSource("flow:fnT3Flow", "x", "21")), "TCP3", PLAIN);

        assertThat(value).isInstanceOf(FlowResult.class);
        // DOUBLE_FLOW with x = 21 writes 42 to the "double" output of the FlowResult.
        assertThat(((Number) ((FlowResult) value).get("double")).intValue()).isEqualTo(42);
    }

    @Test
    void simulatingOnlyForTheContextTracksWhatTheFunctionRead() {
        signIn("tc_t3d", "TCP3");
        Functions.rhino(functionManager, "fnT3Reads", "TCP3", "ctx", "return ctx.get('who') + ctx.get('age');");
        Context context = sandbox("TCP3");

        // The body reads "age", which the sandbox lacks, so the status is INVALID while both "who"
        // and "age" are tracked.
        testRunningService.simulateValueNoFunctionArguments("function", "fnT3Reads", context, "TCP3", PLAIN);

        assertThat(context.getResult().getStatus()).isEqualTo(EvaluationStatus.INVALID);
        assertThat(context.getResult().getTrackedProperties()).extracting(p -> p.getProperty().getName())
                .contains("who", "age");
    }
}
