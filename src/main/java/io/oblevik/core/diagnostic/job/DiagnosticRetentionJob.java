/*
 * Daily scheduled entry point that prunes old diagnostic data through the retention service when
 * retention is enabled in configuration.
 */
package io.oblevik.core.diagnostic.job;

import io.oblevik.common.configuration.DiagnosticRetentionProperties;
import io.oblevik.core.mp.service.job.AbstractJob;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DiagnosticRetentionJob extends AbstractJob {
    private static final long INITIAL_DELAY_ONE_MINUTE_MS = 60_000L;
    private static final long FIXED_DELAY_ONE_DAY_MS = 86_400_000L;

    private final DiagnosticRetentionService retentionService;
    private final DiagnosticRetentionProperties properties;

    /**
     * First run one minute after startup, then one day after each run finishes, so the period
     * drifts by each run's own duration.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_ONE_MINUTE_MS, fixedDelay = FIXED_DELAY_ONE_DAY_MS)
    public void run() {
        onRun();
    }

    @Override
    protected void doRun() {
        // This one switch gates every table, including the CPU usage and exceedance tables whose
        // ages are fixed in the service.
        if (!properties.isEnabled()) {
            return;
        }
        log.info("Diagnostic retention job started");
        retentionService.applyRetention();
        log.info("Diagnostic retention job finished");
    }
}
