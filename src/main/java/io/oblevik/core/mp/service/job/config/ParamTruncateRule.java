/*
 * Describes one truncation rule for parameter codes: a priority, a wildcard pattern turned into an
 * anchored regular expression, tail bounds, a maximum interval and an archive flag. Instances are
 * filled only through the nested Builder, which sets the pattern in its constructor and the other
 * fields through chained setters.
 */
package io.oblevik.core.mp.service.job.config;

import io.oblevik.core.system.conf.Period;

import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public class ParamTruncateRule {

	@Getter private int priority;
	@Getter private String pattern;
	@Getter private Pattern regex;
	@Getter private int minTail;
	@Getter private int maxTail;
	@Getter private Period maxInterval;
	@Getter private boolean archive;
	
	public boolean matches( String paramCode ) {
		return regex.matcher( paramCode ).matches();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder( "Rule[" );
		sb.append( priority );
		sb.append( ' ' ).append( StringUtils.rightPad( pattern, 30 ) );
		sb.append( " tail=" ).append( minTail ).append( '/' );
		sb.append( maxTail ).append( '/' );
		sb.append( maxInterval );
		if ( archive ) sb.append( ", archive" );
		sb.append( ']' );
		return sb.toString();
	}
	
	public static class Builder {
		
		ParamTruncateRule rule = new ParamTruncateRule();

		public Builder( int priority, String pattern ) {
			rule.priority = priority;
			rule.pattern = pattern;
			// Each "*" becomes ".*" and both ends are anchored, so "abc*" matches "abc" and
			// "abcdef" but not "xabc". Other characters keep their regular-expression meaning.
			rule.regex = Pattern.compile( "^" + pattern.replace( "*", ".*" ) + "$" );
		}
		
		public Builder withMinTail( int minTail ) { rule.minTail = minTail; return this; }
		public Builder withMaxTail( int maxTail ) { rule.maxTail = maxTail; return this; }
		public Builder withMaxInterval( Period maxInterval ) { rule.maxInterval = maxInterval; return this; }
		public Builder withArchive( boolean archive ) { rule.archive = archive; return this; }
		
		public ParamTruncateRule build() {
			return rule; 
		}
	}
	
}
