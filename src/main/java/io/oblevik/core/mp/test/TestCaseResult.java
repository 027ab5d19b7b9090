/*
 * Collects the per-element outcomes of one test case run in insertion order. It keeps running
 * counts of errors, failures and successes plus the total evaluation time. Every result, whether
 * passed in or built from a Throwable by addTestError, goes through one internal method that
 * updates the map and the counters together.
 */
package io.oblevik.core.mp.test;

import io.oblevik.core.mp.service.test.ColumnDelimiter;
import io.oblevik.runtime.engine.util.Printer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class TestCaseResult {
	
	private final Map<TestElement, TestElementResult> results = new LinkedHashMap<>();
	@Getter private int failuresCount, errorsCount, successesCount;
	@Getter private long evaluationTime;
	@Setter private ColumnDelimiter columnDelimiter;
	
	public void addTestElementResult( TestElement element, TestElementResult testElementResult ) {
		addTestElementResultInternally(element, testElementResult);
	}
	
	public void addTestError( TestElement element, Throwable resultException, long et ) {
		TestElementResult result = new TestElementResult(TestResultType.ERROR, et);
		result.setResultException(resultException);
		addTestElementResultInternally(element, result);
	}
	
	private void addTestElementResultInternally( TestElement element, TestElementResult tr ) {
		results.put(element, tr);
		// Adding a second result for an element already present replaces its map entry, but still
		// adds to the time and to a counter.
		evaluationTime += tr.getEvaluationTime();
		switch (tr.getResultType()) {
			case ERROR:
				errorsCount++;
				break;
			case FAILURE:
				failuresCount++;
				break;
			// Any result type other than ERROR and FAILURE counts as a success.
			default:
				successesCount++;
				break;
		}
	}
	
	public boolean isSuccessful() {
		// A case with no results at all counts as successful.
		return failuresCount == 0 && errorsCount == 0;
	}
	
	public TestElementResult getTestElementResult( TestElement element ) {
		return results.get(element);
	}
	
	public Collection<TestElementResult> getTestElementResultCollection() {
		return results.values();
	}
	
	public Collection<TestElement> getTestElements() {
		return results.keySet();
	}
	
	public int getTestElementsSize() {
		return results.keySet().size();
	}
	
	/**
	 * Falls back to the default delimiter while none has been set.
	 */
	public ColumnDelimiter getColumnDelimiter() {
		return columnDelimiter != null ?
				columnDelimiter :
				ColumnDelimiter.getDefaultDelimiter();
	}
	
	public TestCaseResult copy() {
		TestCaseResult copy = new TestCaseResult();
		copy.failuresCount = failuresCount;
		copy.errorsCount = errorsCount;
		copy.successesCount = successesCount;
		copy.evaluationTime = evaluationTime;
		copy.columnDelimiter = columnDelimiter;
		// Element keys are shared with the original, while each result is copied through its own
		// copy method.
		results.forEach((key, value) -> copy.results.put(key, value.copy()));
		return copy;
	}
	
	@Override
	public String toString() {
		return "TestCaseResult[ #success=" + successesCount + " #failure=" + failuresCount + " #error=" + errorsCount
				+ " time=" + evaluationTime
				+ Printer.print(results.entrySet(), "TestElements results") + "]";
	}
}
