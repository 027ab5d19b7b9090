/*
 * Keeps every batch run plus a separate copy of the last one. All results are flattened in run
 * order, while the last-run view reads the copy.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.mp.test.TestCaseResult;

import java.util.List;

import lombok.Getter;

@Getter
public class BatchRepeatedRunResult {
    private final List<BatchRunResult> runs;
    private final BatchRunResult lastRun;

    public BatchRepeatedRunResult(List<BatchRunResult> runs) {
        this.runs = runs;
        // runs must not be empty, or get(size - 1) throws IndexOutOfBoundsException.
        this.lastRun = lastRun(runs).copy();
    }

    public List<TestCaseResult> getAllTestCaseResults() {
        return runs.stream()
                .flatMap(run -> run.getResults().stream())
                .toList();
    }

    public List<TestCaseResult> getLastRunResults() {
        return lastRun.getResults();
    }

    private BatchRunResult lastRun(List<BatchRunResult> runs) {
        return runs.get(runs.size() - 1);
    }
}
