/*
 * Runs the sha1 repair pass in a loop while isRunning stays true, logging a repair summary after
 * each pass.
 */
package io.oblevik.core.mp.service.job.digest;

import io.oblevik.core.mp.service.job.AbstractJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ParamSha1RepairJob extends AbstractJob {

	private static final int INITIAL_DELAY_SEC = 10;
	private static final int FIXED_DELAY_SEC = 10;
	/**
	 * Pause after a finished pass, in seconds: 10 * 60 gives 600, that is ten minutes. It is
	 * passed to pause together with the ten-second delay.
	 */
	private static final int PAUSE_AFTER_DONE = 10 * 60;
	
	private final ParamSha1ReportService service;

	@Autowired
	public ParamSha1RepairJob(ParamSha1ReportService service) {
		this.service = service;
	}

	/**
	 * First run comes ten seconds after startup, then ten seconds after each run returns.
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
			log.info( "starting param sha1 repair job..." );
			Sha1Report report = service.repairSha1Values();
			if ( log.isInfoEnabled() ) {
				log.info( "report: \n{}", report.printRepairSummary() );
			}
			pause( PAUSE_AFTER_DONE, FIXED_DELAY_SEC );
		}
	}
}
