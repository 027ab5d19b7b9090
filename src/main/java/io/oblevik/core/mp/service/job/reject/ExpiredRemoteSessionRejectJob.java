/*
 * Spring-scheduled job that repeatedly asks ExpiredRemoteSessionRejectService to reject expired
 * remote sessions. run first fires ten seconds after startup and then ten seconds after each
 * previous run returns, handing control to the inherited onRun. doRun keeps looping while the job
 * is running and pauses between passes. A RuntimeException is logged and followed by a
 * sixty-second sleep.
 */
package io.oblevik.core.mp.service.job.reject;

import io.oblevik.core.mp.service.job.AbstractJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ExpiredRemoteSessionRejectJob extends AbstractJob {
	
	private static final int INITIAL_DELAY_SEC = 10;
	private static final int FIXED_DELAY_SEC = 10;
	private static final int PAUSE_AFTER_ERROR = 60; // 1min
	private static final int PAUSE_AFTER_DONE = 600;
	
	private final ExpiredRemoteSessionRejectService job;
	
	@Autowired
	public ExpiredRemoteSessionRejectJob(ExpiredRemoteSessionRejectService job) {
		this.job = job;
	}

	@Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
	public void run() {
		onRun();
	}
	
	@Override
	protected void doRun() {
		try {
			rejectExpiredRemoteSessions();
		}
		catch (RuntimeException e) {
			log.error("job execution failed", e);
			sleepSeconds(PAUSE_AFTER_ERROR);
		}
	}

	private void rejectExpiredRemoteSessions() {
		// The loop ends only when isRunning turns false. The second check skips the long pause
		// when the job was stopped during a pass.
		while (isRunning()) {
			log.info("expired remote session reject job started...");
			job.rejectExpiredRemoteSessions();
			if (isRunning())
				pause(PAUSE_AFTER_DONE, 10);
			log.info("expired remote session reject job stopped.");
		}
	}
	
}
