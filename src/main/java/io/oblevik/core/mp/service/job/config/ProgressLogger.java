/*
 * Counts processed items against a total and logs a percentage line each time the count crosses
 * the next threshold. Thresholds are spaced by a step taken as a percentage of the total. finished
 * logs the final state and the average rate since construction.
 */
package io.oblevik.core.mp.service.job.config;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ProgressLogger {

	@Setter private int total;
	@Setter private int step = 1000;
	
	private int done;
	private int nextLog;
	
	private final long startTime = System.currentTimeMillis();
	
	public ProgressLogger( int total, double stepPercent ) {
		setTotal( total );
		setStepPercent( stepPercent );
	}
	
	public void setStepPercent( double percent ) {
		// With total 2000 and 5 percent the step is 100. A total of 0 still gives a step of 1.
		step = Math.max( 1, (int) (percent / 100 * total) );
	}
	
	public void markDone( int count ) {
		done += count;
		if ( done >= nextLog ) {
			logCurrentState();
			// nextLog starts at 0, so the first call logs. A large count skips every threshold it
			// has already passed.
			while ( nextLog <= done ) {
				nextLog += step;
			}
		}
	}

	public void finished() {
		logCurrentState();
		double secondsElapsed = (System.currentTimeMillis() - startTime) / 1000.0;
		double thruputSec = done / secondsElapsed;
		double thruputMin = thruputSec * 60;
		log.info( "average throughput: {}/sec or {}/min", Math.round( thruputSec ), Math.round( thruputMin ) );
	}
	
	private void logCurrentState() {
		int len = String.valueOf( total ).length();
		String doneStr = StringUtils.leftPad( String.valueOf( done ), len );
		log.info( String.format( "done %s/%d = %.2f %%", doneStr, total, done * 100.0 / total ) );
	}
}
