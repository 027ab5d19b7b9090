/*
 * Adapts one parameter's input-level validation to the SonarReportResult shape, using the
 * parameter code, a fixed type label and their concatenation as the id.
 */
package io.oblevik.core.mp.service.sonar.parameters;

import io.oblevik.core.mp.service.sonar.SonarReportResult;
import io.oblevik.core.mp.service.sonar.SonarReportResultStatus;
import io.oblevik.core.mp.service.sonar.SonarValidationMessage;

import java.util.ArrayList;
import java.util.List;

public class ParameterResult implements SonarReportResult {

	private final String code;
	private final InputLevelsValidationResult validationResult;
	private final SonarReportResultStatus resultStatus;

	public ParameterResult(String code, InputLevelsValidationResult validationResult) {
		this.code = code;
		this.validationResult = validationResult;
		// Status is fixed at construction: OK with no messages, otherwise ERR. Errors added later
		// do not change it.
		this.resultStatus = validationResult.getMessages().isEmpty() ? SonarReportResultStatus.OK : SonarReportResultStatus.ERR; 
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public int getIssuesCount() {
		return validationResult.getIssuesCount();
	}

	public InputLevelsValidationResult getValidationResult() {
		return validationResult;
	}

	@Override
	public List<SonarValidationMessage> getMessages() {
		// Copies into a new list typed by the interface, since a List of
		// InputLevelsValidationMessage is not a List of SonarValidationMessage. Changing the copy
		// leaves the result untouched.
		return new ArrayList<>(validationResult.getMessages());
	}

	@Override
	public SonarReportResultStatus getStatus() {
		return resultStatus;
	}

	@Override
	public String getType() {
		return "Parametr";
	}

	@Override
	public String getId() {
		// For code P1 the id is ParametrP1.
		return getType() + getCode();
	}

}
