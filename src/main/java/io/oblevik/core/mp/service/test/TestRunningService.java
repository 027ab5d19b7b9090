/*
 * Runs a TestCase element by element inside one Context sandbox seeded with the test's parameters,
 * and hands each element to TestSimulator according to its element type. For each element, the
 * evaluation result, the simulated value and the run configuration are combined into a
 * TestElementResult. Results and errors are collected into a TestCaseResult. A log listener is
 * bound to the current thread for each element, and the context is reset after each element. A
 * RuntimeException from one element is recorded as that element's error with its elapsed
 * milliseconds, and the remaining elements still run.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.mp.context.Context;
import io.oblevik.core.mp.context.ContextInspector;
import io.oblevik.core.mp.context.TrackedProperty;
import io.oblevik.core.mp.context.evaluation.EvaluationResult;
import io.oblevik.core.mp.context.evaluation.EvaluationStatus;
import io.oblevik.core.mp.context.evaluation.PropertyEvaluationStatus;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.function.log.SimulationLogListener;
import io.oblevik.core.mp.test.TestCase;
import io.oblevik.core.mp.test.TestCaseResult;
import io.oblevik.core.mp.test.TestElement;
import io.oblevik.core.mp.test.TestElementResult;
import io.oblevik.core.mp.test.TestElementType;
import io.oblevik.core.mp.test.TestResultType;
import io.oblevik.core.mp.test.arguments.FunctionArgumentValueSource;
import io.oblevik.core.mp.test.arguments.SandboxArgument;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.rhino.value.RhinoMultiValue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * <p>
 * This class delegates test running, generates report
 * </p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestRunningService {

    private final TestSimulator testSimulator;

    private final ContextInspector contextInspector;

    private final DomainCacheService domainCacheService;

    public TestCaseResult runTestCase(final TestCase testCase, TestRunningConfiguration configuration) {
        // With no profile code, any attribute element with a non-null name fails in
        // simulateDomainAttribute and is recorded as an element error.
        return runTestCase(testCase, null, configuration);
    }

    public TestCaseResult runTestCase(final TestCase testCase, final String currentProfileCode,
                                      TestRunningConfiguration configuration) {
        final TestCaseResult testResult = createTestResult();

        doRunTestCase(testCase, testResult, currentProfileCode, configuration);

        return testResult;
    }

    private void doRunTestCase(final TestCase testCase, final TestCaseResult testResult, final String currentProfileCode,
                               TestRunningConfiguration configuration) {
        // A single sandbox serves every element of the test case; it is reset after each element
        // runs.
        final Context context = prepareSandbox(testCase, currentProfileCode);

        for (TestElement testElement : testCase.getTestElements()) {
            doRunTestElement(testElement, testResult, context, testCase.getColumnDelimiter(), currentProfileCode, configuration);
            context.reset();
        }
    }

    private void doRunTestElement(final TestElement testElement, final TestCaseResult testResult, final Context context,
                                  final ColumnDelimiter columnDelimiter, final String profileCode,
                                  TestRunningConfiguration configuration) {
        // Binds the log listener to this element's evaluation result before running it; the
        // finally block unbinds it even when the element throws, so the thread never keeps a stale
        // binding.
        SimulationLogListener.bindToCurrentThread(context.getResult());

        try {
            doRunTestElementInternal(testElement, testResult, context, columnDelimiter, profileCode, configuration);
        } finally {
            SimulationLogListener.unbindFromCurrentThread();
        }
    }

    private void doRunTestElementInternal(final TestElement testElement, final TestCaseResult testResult, final Context context,
                                          final ColumnDelimiter columnDelimiter, final String profileCode,
                                          TestRunningConfiguration configuration) {

        // The start time is only used when an exception is caught; successful results take their
        // time from the evaluation result instead.
        final long st = System.nanoTime();

        try {
            final Object resultValue = simulateValue(testElement, context, profileCode, configuration);

            final TestElementResult result = analyseAndPrepareTestElementResult(testElement, context.getResult(), resultValue,
                    context.getResult().getEvaluationTime(), configuration.isVerifyResultValue(), configuration.getTolerance(), columnDelimiter);

            result.setProfilerReport(context.getResult().getProfilerReport());

            testResult.addTestElementResult(testElement, result);

            // The delimiter is set again after every recorded element, so the result holds it once
            // any element succeeds.
            testResult.setColumnDelimiter(columnDelimiter);

            // Runs after the result has been added, so a missing-data exception set here still
            // lands on the recorded element result.
            checkMissedInSandbox(context, result);
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught here; an Error such as the
            // IncompatibleClassChangeError from simulateValue propagates and ends the whole run.
            testResult.addTestError(testElement, ex, catchTime(st));
        }
    }

    private void checkMissedInSandbox(final Context context, final TestElementResult result) {
        // reports properties missing from the sandbox as the element's result exception
        if (context.getResult().getStatus() == EvaluationStatus.INVALID) {
            // Names of MISSING properties are joined with a trailing comma, for example
            // "rate,limit," when two properties lack data.
            final StringBuilder missing = new StringBuilder();

            for (TrackedProperty property : context.getResult().getTrackedProperties()) {
                if (property.getStatus() == PropertyEvaluationStatus.MISSING) {
                    missing.append(property.getProperty().getName()).append(',');
                }
            }

            // An INVALID status with no MISSING property leaves the result exception untouched.
            if (missing.length() > 0) {
                result.setResultException(new RuntimeException(Messages.message("tester.missingTestData", missing.toString())));
            }
        }
    }

    private TestElementResult analyseAndPrepareTestElementResult(final TestElement testElement,
                                                                 final EvaluationResult evaluationResult,
                                                                 final Object resultValue, final long et, boolean verifyResultValue,
                                                                 SimulationTolerance tolerance, final ColumnDelimiter columnDelimiter) {

        // Any status other than OK yields ERROR without a result value; otherwise the type depends
        // on the verify flag and the expected value.
        EvaluationStatus status = evaluationResult.getStatus();

        if (status == EvaluationStatus.OK) {
            final Object expectedValue = testElement.getExpectedValue();

            // With verification off the result is SUCCESS whatever the expected value is; with it
            // on, a null or empty expected value gives NO_EXPECTED instead of a comparison.
            if (verifyResultValue) {
                if (StringUtils.isEmpty(expectedValue)) { // Expected value not specified
                    return new TestElementResult(TestResultType.NO_EXPECTED, evaluationResult, resultValue, et);
                }

                final boolean verified = verify(testElement.getExpectedValue(), resultValue, tolerance, columnDelimiter);

                return new TestElementResult(verified ? TestResultType.SUCCESS : TestResultType.FAILURE, evaluationResult, resultValue, et);
            } else {
                return new TestElementResult(TestResultType.SUCCESS, evaluationResult, resultValue, et);
            }
        }

        return new TestElementResult(TestResultType.ERROR, evaluationResult, et);
    }

    /**
     * The expected value arrives as raw stored data and is parsed against the shape of the actual
     * result, so single values and tables can be compared.
     */
    private boolean verify(final Object rawExpectedValue, final Object resultValue, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter) {
        ParamValue expectedValue = null;

        // For a ParamValue result, the expected string is parsed using the result as a template
        // and then compared in the final Verify call below; the cast means a non-String expected
        // value throws ClassCastException, which is recorded as an element error.
        if (resultValue instanceof ParamValue paramValueResult) {
            // may by single value or table
            final String stringExpectedValue = (String) rawExpectedValue;
            expectedValue = ParamValueTransformer.transformStringToParamValue(new ParamValueTransformer.TransformAttributes(stringExpectedValue, columnDelimiter)
                    , paramValueResult);
        }

        // A script multi-value is wrapped as a one-element ParamValue so that the same string
        // parsing and comparison apply, and it returns here without reaching the final call.
        if (resultValue instanceof RhinoMultiValue) {
            // may by single value or table
            final ParamValue paramValueResult = new ParamValueImpl(new MultiValue[]{((RhinoMultiValue) resultValue).raw()});
            final String stringExpectedValue = (String) rawExpectedValue;
            expectedValue = ParamValueTransformer.transformStringToParamValue(new ParamValueTransformer.TransformAttributes(stringExpectedValue, columnDelimiter), paramValueResult);
            return Verify.verify(expectedValue, paramValueResult, tolerance, columnDelimiter);
        }

        // For any other result type, expectedValue is still null here, so the raw expected value
        // is compared directly.
        return Verify.verify(expectedValue == null ? rawExpectedValue : expectedValue
                , resultValue, tolerance, columnDelimiter);
    }

    /**
     * The new sandbox is tied to the profile code and gets each test parameter's code, type and
     * value before any element runs.
     */
    private Context prepareSandbox(final TestCase testCase, final String currentProfileCode) {
        final Context sx = new Context(contextInspector, currentProfileCode);

        for (SandboxArgument tp : testCase.getTestParameters()) {
            sx.set(tp.getCode(), tp.getType(), tp.getValue());
        }

        return sx;
    }

    private TestCaseResult createTestResult() {
        return new TestCaseResult();
    }

    private static long catchTime(final long startPointTimeNano) {
        // Elapsed nanoseconds are truncated to whole milliseconds, for example 2,500,000 ns gives
        // 2.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startPointTimeNano);
    }

    private Object simulateValue(final TestElement testElement, final Context context, final String profileCode,
                                 TestRunningConfiguration configuration) {
        // The element's type string is mapped to an element type; each of the four handled types
        // returns from its case.
        final TestElementType elementType = TestElementType.get(testElement.getType());
        switch (elementType) {
            case PARAMETER -> {
                return simulateParameter(testElement.getName(), context, profileCode, configuration);
            }
            case FUNCTION -> {
                return simulateFunction(testElement.getName(), testElement.getFunctionArguments(), context, profileCode, configuration);
            }
            case FLOW -> {
                return simulateFlow(testElement.getName(), testElement.getFunctionArguments(), context, profileCode, configuration);
            }
            case ATTRIBUTE -> {
                return simulateDomainAttribute(testElement.getName(), profileCode, context, configuration);
            }
        }

        // Reached only when the mapped type matches none of the cases above; as an Error it is not
        // caught by doRunTestElementInternal.
        throw new IncompatibleClassChangeError();
    }

    private ParamValue simulateParameter(String name, Context context, String profileCode, TestRunningConfiguration configuration) {
        return testSimulator.simulateParameter(name, context, profileCode, configuration);
    }

    private Object simulateDomainAttribute(final String attributePath, final String profileCode, final Context context,
                                           TestRunningConfiguration configuration) {
        // A null path skips the profile check and passes a null attribute to the simulator.
        if (attributePath == null) {
            return testSimulator.simulateAttribute(null, attributePath, context, configuration);
        }

        // Any other attribute path needs a profile; this exception is caught by
        // doRunTestElementInternal and recorded as the element's error.
        if (profileCode == null) {
            throw new IllegalArgumentException("Select profile to get attribute.");
        }

        final DomainAttribute attribute = domainCacheService.findAttributeOrThrow(attributePath, profileCode);

        return testSimulator.simulateAttribute(attribute, attributePath, context, configuration);
    }

    private Object simulateFunction(final String functionName, List<FunctionArgumentValueSource> arguments, final Context context,
                                    final String profileCode, TestRunningConfiguration configuration) {
        return testSimulator.simulateFunction(functionName, context, arguments, profileCode, configuration);
    }

    private Object simulateFlow(final String flowName, List<FunctionArgumentValueSource> arguments,
                                final Context context, final String profileCode,
                                TestRunningConfiguration configuration) {
        return testSimulator.simulateFlow(flowName, context, arguments, profileCode, configuration);
    }

    /**
     * Runs a single element by type and name with no function arguments and discards the return
     * value, so the caller sees only the effects on the given context.
     */
    public void simulateValueNoFunctionArguments(final String type, final String name, final Context context,
                                                 final String profileCode, TestRunningConfiguration configuration) {
        switch (TestElementType.get(type)) {
            case PARAMETER -> simulateParameter(name, context, profileCode, configuration);
            case FUNCTION -> simulateFunction(name, Collections.emptyList(), context, profileCode, configuration);
            case FLOW -> simulateFlow(name, Collections.emptyList(), context, profileCode, configuration);
            // The attribute case always passes a null path, so it takes the branch in
            // simulateDomainAttribute that does not need a profile.
            case ATTRIBUTE -> simulateDomainAttribute(null, profileCode, context, configuration);
            // Any element type other than the four listed raises OblevikRuntimeException naming
            // the mapped type.
            default -> throw new OblevikRuntimeException("Simulate: unknown element type: " + TestElementType.get(type));
        }
    }

}
