/*
 * Holds the outcome of evaluating one test element. The result type is fixed at construction,
 * while the evaluation result, value, exception, profiler report, timing and repeat count can be
 * set afterwards. The three constructors chain so that each one adds a single field to the one
 * before it, and copy rebuilds an instance through the widest constructor.
 */
package io.oblevik.core.mp.test;

import io.oblevik.core.diagnostic.dto.DiagnosticCallStackReportDto;
import io.oblevik.core.mp.context.evaluation.EvaluationResult;

import lombok.Getter;
import lombok.Setter;

@Getter
public class TestElementResult {

    private TestResultType resultType;

    @Setter
    private EvaluationResult evaluationResult;

    @Setter
    private Object resultValue;

    @Setter
    private Throwable resultException;

    @Setter
    private DiagnosticCallStackReportDto profilerReport;

    @Setter
    private long evaluationTime;

    /**
     * Starts at 1 and is carried into any copy unchanged.
     */
    @Setter
    private int repeatCount = 1;

    public TestElementResult(TestResultType resultType, long et) {
        this.resultType = resultType;
        this.evaluationTime = et;
    }

    public TestElementResult(TestResultType resultType, EvaluationResult evaluationResult, long et) {
        this(resultType, et);
        this.setEvaluationResult(evaluationResult);
    }

    public TestElementResult(TestResultType resultType, EvaluationResult evaluationResult, Object resultValue, long et) {
        this(resultType, evaluationResult, et);
        this.setResultValue(resultValue);
    }

    /**
     * Create a copy of this instance
     *
     * @return copy of type {@code TestElementResult}
     */
    public TestElementResult copy() {
        final TestElementResult copy = new TestElementResult(resultType, evaluationResult, resultValue, evaluationTime);
        copy.resultException = resultException;
        copy.repeatCount = repeatCount;
        // The profiler report is duplicated through its own copy method, while the other reference
        // fields are shared with the original; a null report stays null.
        copy.profilerReport = profilerReport != null ? profilerReport.copy() : null;
        return copy;
    }

    public boolean isSuccessful() {
        // Only SUCCESS counts here; NO_EXPECTED, ERROR and FAILURE all return false.
        return resultType == TestResultType.SUCCESS;
    }
}
