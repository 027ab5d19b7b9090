/*
 * Pairs the results of a batch's last run with one merged test case result.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.mp.test.TestCaseResult;

import java.util.List;

public record BatchTestRunResult(List<TestCaseResult> lastRun, TestCaseResult merged) {
}
