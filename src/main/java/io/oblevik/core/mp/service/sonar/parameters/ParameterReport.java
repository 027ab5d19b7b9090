/*
 * Aggregates parameter results and keeps running sums of their input-level totals and issue
 * counts.
 */
package io.oblevik.core.mp.service.sonar.parameters;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class ParameterReport {

	@Getter private int inputLevelsTotal;
	@Getter private int issuesTotal;
	@Getter private List<ParameterResult> parameters = new ArrayList<>();

	public void addResult(ParameterResult result) {
		parameters.add(result);
		// Reads the totals at the moment of adding, so later changes to a result's validation are
		// not reflected.
		inputLevelsTotal+= result.getValidationResult().getInputLevelsTotal();
		issuesTotal+= result.getValidationResult().getIssuesCount();
	}

	@Override
	public String toString() {
		return "ParameterReport[parameters=" + parameters.size() + ", inputLevels=" + inputLevelsTotal + ", issues=" + issuesTotal + "]";
	}
}
