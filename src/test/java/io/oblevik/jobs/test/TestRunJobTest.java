/*
 * Runs test cases through RepeatableTestRunningService in profile TCP2, after registering small
 * rhino functions with Functions.rhino. Each test builds a TestCase with FUNCTION elements and a
 * TestRunningConfiguration from its builder, runs it, and looks up per-element results with a
 * TestElement key made of the element type and the function name. Together the tests cover the
 * result types SUCCESS, FAILURE, ERROR and NO_EXPECTED, absolute and percent tolerance, repeat
 * counts, batch runs with a merged result, and profiler reports.
 */
package io.oblevik.jobs.test;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.test.BatchTestRunResult;
import io.oblevik.core.mp.service.test.RepeatableTestRunningConfiguration;
import io.oblevik.core.mp.service.test.RepeatableTestRunningService;
import io.oblevik.core.mp.service.test.SimulationTolerance;
import io.oblevik.core.mp.service.test.TestRunningConfiguration;
import io.oblevik.core.mp.service.test.VerificationType;
import io.oblevik.core.mp.test.TestCase;
import io.oblevik.core.mp.test.TestCaseResult;
import io.oblevik.core.mp.test.TestElement;
import io.oblevik.core.mp.test.TestElementType;
import io.oblevik.core.mp.test.TestResultType;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** T2: run test cases (verification, tolerance, repeats, batches, profiler reports). */
class TestRunJobTest extends JobTestSupport {

    @Autowired
    RepeatableTestRunningService runningService;
    @Autowired
    FunctionManager functionManager;

    /**
     * Turns on result verification and sets a repeat count, with null as the second repeat
     * argument. No tolerance is set, so numbers must match exactly: the tolerance test shows 10.4
     * failing against an expected 10 with this configuration.
     */
    private static TestRunningConfiguration verifying(int repeat) {
        return TestRunningConfiguration.builder().verifyResultValue(true)
                .repeatConfiguration(new RepeatableTestRunningConfiguration(repeat, null)).build();
    }

    /**
     * The sandbox argument "name" is the value the registered functions read through
     * ctx.get('name').
     */
    private static TestCase greetCase(String name, String function, String who, String expected) {
        TestCase tc = new TestCase();
        tc.setName(name);
        tc.addSandboxArgument("name", who);
        tc.addTestElement(TestElementType.FUNCTION, function, expected);
        return tc;
    }

    /**
     * The lookup key is given a null expected value even for elements that have one. The tests
     * still find their results this way, so a result is matched by element type and function name.
     */
    private static TestResultType type(TestCaseResult result, String function) {
        return result.getTestElementResult(new TestElement(TestElementType.FUNCTION, function, null)).getResultType();
    }

    @Test
    void runsATestCaseRepeatedlyAndVerifiesTheResult() {
        signIn("tc_t2a", "TCP2");
        Functions.rhino(functionManager, "fnT2Greet", "TCP2", "ctx", "return 'ok-' + ctx.get('name');");

        // A repeat count of 2 shows up as getRepeatCount() == 2 on the element result.
        TestCaseResult result = runningService.runTestCase(greetCase("tcT2", "fnT2Greet", "Ann", "ok-Ann"), "TCP2", verifying(2));

        assertThat(result.isSuccessful()).isTrue();
        var element = result.getTestElementResult(new TestElement(TestElementType.FUNCTION, "fnT2Greet", null));
        assertThat(element.getResultType()).isEqualTo(TestResultType.SUCCESS);
        assertThat(element.getResultValue()).isEqualTo("ok-Ann");
        assertThat(element.getRepeatCount()).isEqualTo(2);
    }

    @Test
    void wrongMissingOrUnknownResultsAreReportedPerElement() {
        signIn("tc_t2b", "TCP2");
        Functions.rhino(functionManager, "fnT2Echo", "TCP2", "ctx", "return 'ok-' + ctx.get('name');");
        // The function returns "ok-Bob" while the expected value is "ok-Ann", which gives FAILURE.
        // fnT2Missing was never registered, which gives ERROR. Either outcome makes the whole case
        // unsuccessful.
        TestCase tc = greetCase("tcT2b", "fnT2Echo", "Bob", "ok-Ann");
        tc.addTestElement(TestElementType.FUNCTION, "fnT2Missing", "1");

        TestCaseResult result = runningService.runTestCase(tc, "TCP2", verifying(1));

        assertThat(type(result, "fnT2Echo")).isEqualTo(TestResultType.FAILURE);
        assertThat(type(result, "fnT2Missing")).isEqualTo(TestResultType.ERROR);
        assertThat(result.isSuccessful()).isFalse();
        // When the expected value is null, the result type is NO_EXPECTED rather than a comparison
        // outcome.
        TestCaseResult noExpected = runningService.runTestCase(greetCase("tcT2c", "fnT2Echo", "Bob", null), "TCP2", verifying(1));
        assertThat(type(noExpected, "fnT2Echo")).isEqualTo(TestResultType.NO_EXPECTED);
    }

    @Test
    void numbersAreComparedWithinTheTolerance() {
        signIn("tc_t2c", "TCP2");
        Functions.rhino(functionManager, "fnT2Num", "TCP2", "ctx", "return 10.4;");
        TestCase tc = new TestCase();
        tc.setName("tcT2Num");
        tc.addTestElement(TestElementType.FUNCTION, "fnT2Num", "10");

        // With an absolute tolerance of 0.5, the difference |10.4 - 10| = 0.4 lies within it, so
        // the result is SUCCESS. The same case without a tolerance gives FAILURE.
        TestRunningConfiguration tolerant = TestRunningConfiguration.builder().verifyResultValue(true)
                .tolerance(new SimulationTolerance(new BigDecimal("0.5"), VerificationType.ABSOLUTE)).build();
        assertThat(type(runningService.runTestCase(tc, "TCP2", tolerant), "fnT2Num")).isEqualTo(TestResultType.SUCCESS);
        assertThat(type(runningService.runTestCase(tc, "TCP2", verifying(1)), "fnT2Num")).isEqualTo(TestResultType.FAILURE);
    }

    @Test
    void aLongerArrayAndAPercentToleranceOnZeroAreFailuresNotErrors() {
        signIn("tc_t2f", "TCP2");
        Functions.rhino(functionManager, "fnT2Arr", "TCP2", "ctx", "return str.split('a,b,c', ',').toArray();");
        Functions.rhino(functionManager, "fnT2Pct", "TCP2", "ctx", "return 5;");
        TestCase tc = new TestCase();
        tc.setName("tcT2Mismatch");
        // The function returns three items while the expected text lists two. The mismatch is
        // reported as FAILURE, not ERROR.
        tc.addTestElement(TestElementType.FUNCTION, "fnT2Arr", "[a, b]");
        tc.addTestElement(TestElementType.FUNCTION, "fnT2Pct", "0");

        // A 1 percent tolerance against an expected 0 gives no finite ratio to compare with the
        // actual value 5. The run still reports FAILURE rather than ERROR.
        TestRunningConfiguration percent = TestRunningConfiguration.builder().verifyResultValue(true)
                .tolerance(new SimulationTolerance(BigDecimal.ONE, VerificationType.PERCENT)).build();
        TestCaseResult result = runningService.runTestCase(tc, "TCP2", percent);

        assertThat(type(result, "fnT2Arr")).isEqualTo(TestResultType.FAILURE);
        assertThat(type(result, "fnT2Pct")).isEqualTo(TestResultType.FAILURE);
    }

    @Test
    void runsABatchAndKeepsTheLastRunAndTheMergedResult() {
        signIn("tc_t2d", "TCP2");
        Functions.rhino(functionManager, "fnT2Batch", "TCP2", "ctx", "return 'ok-' + ctx.get('name');");
        List<TestCase> batch = List.of(greetCase("tcT2B1", "fnT2Batch", "Ann", "ok-Ann"), greetCase("tcT2B2", "fnT2Batch", "Bob", "ok-Bob"));

        // Runs both cases twice each. lastRun holds one result per case in input order, so index 1
        // belongs to the "Bob" case, and merged combines the element results.
        BatchTestRunResult result = runningService.runTestCaseBatch(batch, "TCP2", verifying(2));

        assertThat(result.lastRun()).hasSize(2).allSatisfy(r -> assertThat(r.isSuccessful()).isTrue());
        assertThat(result.lastRun().get(1).getTestElementResultCollection()).singleElement()
                .satisfies(r -> assertThat(r.getResultValue()).isEqualTo("ok-Bob"));
        assertThat(result.merged().getTestElementResultCollection()).isNotEmpty();
    }

    @Test
    void savesAProfilerReportPerElementWhenProfiling() {
        signIn("tc_t2e", "TCP2");
        Functions.rhino(functionManager, "fnT2Prof", "TCP2", "ctx", "return 'ok-' + ctx.get('name');");
        // Only the profiler is enabled; verification stays off and the expected value is null. A
        // report is still attached to the element, carrying an id and the function name.
        TestRunningConfiguration profiled = TestRunningConfiguration.builder().profilerEnabled(true).build();

        TestCaseResult result = runningService.runTestCase(greetCase("tcT2P", "fnT2Prof", "Ann", null), "TCP2", profiled);

        var report = result.getTestElementResult(new TestElement(TestElementType.FUNCTION, "fnT2Prof", null)).getProfilerReport();
        assertThat(report).isNotNull();
        assertThat(report.id()).isNotNull();
        assertThat(report.elementName()).isEqualTo("fnT2Prof");
    }
}
