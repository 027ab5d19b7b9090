/*
 * Collects the outcome of one trial run of a function: the returned value, free-form output lines
 * and typed messages, plus a success flag that starts true and is cleared by setFailed or by any
 * error call. toString renders all of it as a newline-separated report.
 */
package io.oblevik.core.mp.service.function;

import io.oblevik.core.mp.service.function.rhino.testinvoker.TestMessage;
import io.oblevik.core.mp.service.function.rhino.testinvoker.TestMessageType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class TestResult {
	private List<TestMessage> messages = new ArrayList<>();
	@Setter
	private List<String> output = new ArrayList<>();
	@Setter
	private Object functionResult;
	/**
	 * Starts true, and nothing in this class sets it back to true once a failure is recorded.
	 */
	private boolean success = true;

	public void addLog(String line) {
		output.add(line);
	}
	
	/**
	 * Joins with one space, so prefix "INFO" and line "done" store "INFO done".
	 */
	public void addLog(String prefix, String line) {
		addLog(prefix + " " + line);
	}
	
	public void debug(String text) {
		messages.add(new TestMessage(TestMessageType.DEBUG, text));
	}

	public void info(String text) {
		messages.add(new TestMessage(TestMessageType.INFO, text));
	}

	public void error(String text) {
		messages.add(new TestMessage(TestMessageType.ERROR, text));
		setFailed();
	}

	public void warning(String text) {
		messages.add(new TestMessage(TestMessageType.WARN, text));
	}

	public void setFailed() {
		this.success = false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		appendLine(sb, "TrialExecutionResult: [" + (success ? "success" : "failed") + "]");
		appendLine(sb, "function result: " + functionResult);
		appendLine(sb, "=== logs ===");
		for (String line : output) {
			appendLine(sb, line);
		}
		appendLine(sb, "============");
		if (!messages.isEmpty()) {
			for (TestMessage message : messages) {
				appendLine(sb, message.toString());
			}
		}
		return sb.toString();
	}
	
	private void appendLine(StringBuilder sb, String line) {
		sb.append(line).append('\n');
	}

}
