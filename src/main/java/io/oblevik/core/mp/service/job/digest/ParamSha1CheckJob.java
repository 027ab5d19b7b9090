/*
 * Runs the full sha1 verification of parameter entries in a loop and logs its summary, pausing
 * between passes while isRunning stays true.
 */
package io.oblevik.core.mp.service.job.digest;

import io.oblevik.core.mp.service.job.AbstractJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ParamSha1CheckJob extends AbstractJob {

	private static final int INITIAL_DELAY_SEC = 10;
	private static final int FIXED_DELAY_SEC = 10;
	
	private ParamSha1ReportService service;

	@Autowired
	public ParamSha1CheckJob(ParamSha1ReportService service) {
		this.service = service;
	}

	/**
	 * The scheduler fires ten seconds after startup and again ten seconds after each run returns.
	 * The constants are seconds, multiplied by 1000 for milliseconds.
	 */
	@Scheduled(
			initialDelay = INITIAL_DELAY_SEC * 1000,
			fixedDelay = FIXED_DELAY_SEC * 1000 
			)
	public void run() {
		onRun();
	}
	
	@Override
	protected void doRun() {
		while ( isRunning() ) {
			log.info( "starting param sha1 checking job..." );
			Sha1Report report = service.verifySha1Values();
			if ( log.isInfoEnabled() ) {
				log.info( "report: \n{}", report.printSummary() );
			}
			pause();
		}
	}
}
