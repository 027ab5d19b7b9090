/*
 * Collects error messages for input levels next to a separately set input-level total. The issue
 * count is just the number of messages.
 */
package io.oblevik.core.mp.service.sonar.parameters;

import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class InputLevelsValidationResult {

	@Getter @Setter private int inputLevelsTotal;
	@Getter private List<InputLevelsValidationMessage> messages = new ArrayList<>();

	public void addError(String message, String code) {
		// The argument order differs: addError takes the message first, while the message
		// constructor takes the code first.
		messages.add(new InputLevelsValidationMessage(code, message));
	}

	public int getIssuesCount() {
		return messages.size();
	}

	public InputLevelsValidationMessage getMessage(int index) {
		return messages.get(index);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("InputLevelsValidationResult[");
		if (!messages.isEmpty()) {
			sb.append(Printer.print(messages, "messages"));
		}
		sb.append(']');
		return sb.toString();
	}

}
