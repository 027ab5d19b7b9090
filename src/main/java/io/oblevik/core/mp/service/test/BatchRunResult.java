/*
 * Wraps the test case results of one batch run. copy builds a new run from each result's copy,
 * keeping the order.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.mp.test.TestCaseResult;

import java.util.List;

import lombok.Getter;

@Getter
public class BatchRunResult {
    private final List<TestCaseResult> results;

    public BatchRunResult(List<TestCaseResult> results) {
        this.results = results;
    }

    public BatchRunResult copy() {
        return new BatchRunResult(results.stream().map(TestCaseResult::copy).toList());
    }
}
