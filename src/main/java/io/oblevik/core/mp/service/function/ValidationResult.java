/*
 * Accumulates messages from validating a function body, each tagged with a severity and a source
 * line, together with the body's line count. Only addError sets the error flag; warnings and info
 * messages are recorded without affecting it.
 */
package io.oblevik.core.mp.service.function;

import io.oblevik.core.mp.service.function.rhino.validator.FunctionValidationMessage;
import io.oblevik.runtime.engine.util.Printer;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ValidationResult {
	private List<FunctionValidationMessage> messages = new LinkedList<FunctionValidationMessage>();
	@Setter
	private int linesOfCode;
	/**
	 * Set only by addError and never cleared, so it stays true once any error is recorded.
	 */
	private boolean isError = false;

	public void addError(String message, int lineNo) {
		messages.add(new FunctionValidationMessage(ValidationMessageType.ERROR, message, lineNo));
		isError = true;
	}

	public void addWarning(String message, int lineNo) {
		messages.add(new FunctionValidationMessage(ValidationMessageType.WARN, message, lineNo));
	}
	public void addInfo(String message, int lineNo) {
		messages.add(new FunctionValidationMessage(ValidationMessageType.INFO, message, lineNo));
	}

	/**
	 * Index follows insertion order; an index outside 0 to getIssuesCount()-1 makes the list
	 * throw.
	 */
	public FunctionValidationMessage getMessage(int i) {
		return messages.get(i);
	}

	public int getIssuesCount() {
		return messages.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ValidationResult[");
		if (!messages.isEmpty()) {
			sb.append(Printer.print(messages, "messages"));
		}
		sb.append(']');
		return sb.toString();
	}

}
