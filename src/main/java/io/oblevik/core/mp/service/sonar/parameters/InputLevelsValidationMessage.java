/*
 * Carries an error-level validation entry for one input level with a code and a message text. The
 * code doubles as the reported position, and the position type is a fixed message key.
 */
package io.oblevik.core.mp.service.sonar.parameters;

import io.oblevik.core.mp.service.sonar.SonarValidationMessage;

public class InputLevelsValidationMessage implements SonarValidationMessage {

	private static final String POSITION_DESCRIPTION_KEY = "parametrization.inspection.InputLevelsValidationMessage.position";

	private final String code;
	private final String message;

	public InputLevelsValidationMessage(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getPosition() {
		return code;
	}

	@Override
	public String getPositionTypeMessageKey() {
		return POSITION_DESCRIPTION_KEY;
	}

	/**
	 * Every instance reports ERROR; there is no warning level here.
	 */
	@Override
	public String getValidationResult() {
		return "ERROR";
	}

	@Override
	public String toString() {
		return "InputLevelsValidationMessage [code=" + code + ", message=" + message + "]";
	}

}
