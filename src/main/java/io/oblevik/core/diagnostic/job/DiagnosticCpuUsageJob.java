/*
 * Scheduled entry point that runs the one-minute CPU usage generation through the shared job base.
 */
package io.oblevik.core.diagnostic.job;

import io.oblevik.core.mp.service.job.AbstractJob;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DiagnosticCpuUsageJob extends AbstractJob {
    private static final long INITIAL_DELAY_ONE_MINUTE_MS = 60_000L;
    private static final long FIXED_DELAY_FIVE_MINUTES_MS = 300_000L;

    private final DiagnosticCpuUsageGenerator cpuUsageGenerator;

    /**
     * Spring starts the first run one minute after startup and each later run five minutes after
     * the previous one ends, so a run covers every whole minute finished since the last one.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_ONE_MINUTE_MS, fixedDelay = FIXED_DELAY_FIVE_MINUTES_MS)
    public void run() {
        onRun();
    }

    @Override
    protected void doRun() {
        log.info("Diagnostic cpu usage job started");
        cpuUsageGenerator.generate();
        log.info("Diagnostic cpu usage job finished");
    }
}
