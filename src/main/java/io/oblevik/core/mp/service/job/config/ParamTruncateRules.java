/*
 * Holds truncation rules and returns, for a parameter code, the first matching rule in ascending
 * priority order. The list is sorted lazily, once after any addition.
 */
package io.oblevik.core.mp.service.job.config;

import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ParamTruncateRules {
	
	private List<ParamTruncateRule> rules = new ArrayList<>();
	private boolean sorted;
	
	public void addRule( ParamTruncateRule rule ) {
		rules.add( rule );
		sorted = false;
	}

	private void sort() {
		rules.sort( Comparator.comparingInt( ParamTruncateRule::getPriority ) );
		sorted = true;
	}
	
	public ParamTruncateRule getRule( String paramCode ) {
		// The list sort is stable, so among rules with equal priority the one added first wins. A
		// null result means no rule matched.
		if ( !sorted ) sort();
		for ( ParamTruncateRule rule : rules ) {
			if ( rule.matches( paramCode ) ) {
				return rule;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "ParamTruncateRules[" + Printer.print( rules, "rules" ) + "]";
	}	
}
