/*
 * Runs deduplication on a fixed delay, but only when it is enabled and the newest parameter update
 * time has moved past the last one seen. Each run first triggers the parameter watcher, then
 * delegates to DeduplicationService and turns any runtime exception into a FAILED result.
 */
package io.oblevik.core.mp.service.hardlink;

import io.oblevik.common.security.configuration.HardlinkProperties;
import io.oblevik.core.mp.watcher.ParamWatcher;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DeduplicationJob {

	private static final int INITIAL_DELAY_SEC = 30;

	private final HardlinkProperties properties;
	private final DeduplicationService deduplicationService;
	private final ParamWatcher paramWatcher;

	@Value("${oblevik.studio.instance-name}")
	private String serverId;
	
	private boolean enabled;

	private long lastTimestamp;

	@PostConstruct
	public void init() {
		// Both the global and the job-specific flags must be set; setEnabled can later override
		// this.
		enabled = properties.isEnabled() && properties.isJobEnabled();
		log.info("deduplication job config: node={}, enabled={}, interval={}({})",
				serverId, enabled, properties.getJobIntervalText(), properties.getJobIntervalMillis());
	}

	@Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000L, fixedDelayString = "${oblevik.studio.deduplication.job.interval:30m}")
	public DeduplicationResult execute() {
		if (!enabled) {
			return DeduplicationResult.skipped();
		}
		
		log.info("deduplication job started, node={}", serverId);
		long t = System.currentTimeMillis();
		
		try {
			paramWatcher.watch();
			return runIfNecessary();
		} catch (RuntimeException e) {
			log.error("deduplication job failed", e);
			return DeduplicationResult.failed();
		} finally {
			log.info("deduplication job finished, node={}, time={}", serverId, System.currentTimeMillis() - t);
		}
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * lastTimestamp starts at 0, so the first run goes ahead. It is stored before the run, so a
	 * run that throws is not retried until the update time moves again. An aborted run does retry,
	 * because the abort means the time has already moved.
	 */
	private DeduplicationResult runIfNecessary() {
		long currTimestamp = deduplicationService.getMaxLastUpdate();
		if (currTimestamp > lastTimestamp) {
			lastTimestamp = currTimestamp;
			return deduplicationService.runDeduplication();
		} else {
			return DeduplicationResult.skipped();
		}
	}
}
