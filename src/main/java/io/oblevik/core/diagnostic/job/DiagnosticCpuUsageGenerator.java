/*
 * Turns raw runtime metrics into one CPU usage row per completed minute. generate reads the newest
 * metric time to set how far it may go and resumes one minute after the newest stored CPU usage
 * row. For each minute window it loads that window's samples and has the calculator reduce them,
 * with 10-second bins, into an average and a peak. It then saves a row stamped with the window's
 * end. The stored rows are the only progress marker, so a later run continues where the last one
 * stopped.
 */
package io.oblevik.core.diagnostic.job;

import io.oblevik.core.diagnostic.dao.DiagnosticCpuUsageRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticRuntimeMetricRepository;
import io.oblevik.core.diagnostic.domain.CpuUsageSample;
import io.oblevik.core.diagnostic.domain.CpuUsageStatsCalculator;
import io.oblevik.core.diagnostic.domain.CpuUsageStatsResult;
import io.oblevik.core.diagnostic.domain.DiagnosticCpuUsageEntity;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor
public class DiagnosticCpuUsageGenerator {
    private static final Duration BUCKET = Duration.ofMinutes(1);
    /**
     * Bin width passed to the calculator together with every one-minute window.
     */
    private static final Duration BIN_SIZE = Duration.ofSeconds(10);

    private final DiagnosticRuntimeMetricRepository metricRepository;
    private final DiagnosticCpuUsageRepository cpuUsageRepository;
    private final CpuUsageStatsCalculator calculator;

    /**
     * Generates 1-minute CPU usage buckets up to the minute of the latest runtime metric,
     * starting from the next missing minute after the latest CPU usage record
     * (or after the earliest runtime metric when no record exists yet).
     */
    @Transactional
    public void generate() {
        Optional<LocalDateTime> latestMetricTimestampOpt = metricRepository.findLatestTimestamp();
        if (latestMetricTimestampOpt.isEmpty()) {
            log.info("Generated 0 cpu usages (no runtime metrics available)");
            return;
        }

        // Truncating keeps the still-running minute out: with a newest metric at 10:07:42 the
        // watermark is 10:07, so no window ends after 10:07, and 10:07 to 10:08 waits for a metric
        // at 10:08 or later.
        LocalDateTime endWatermark = latestMetricTimestampOpt.get().truncatedTo(ChronoUnit.MINUTES);
        // A stored row at 10:04 gives a next end of 10:05; with no rows, an earliest metric at
        // 09:58:13 gives 09:59, the window from 09:58 to 09:59. orElseThrow relies on the
        // latest-metric check above; if metrics vanish between the two reads it throws
        // NoSuchElementException.
        LocalDateTime nextEnd = cpuUsageRepository.findTopByOrderByTimestampDesc()
                .map(entity -> entity.getTimestamp().plus(BUCKET))
                .orElseGet(() -> metricRepository.findEarliestTimestamp()
                        .orElseThrow()
                        .truncatedTo(ChronoUnit.MINUTES)
                        .plus(BUCKET));

        LocalDateTime firstStart = null;
        LocalDateTime lastEnd = null;
        int generated = 0;

        // The watermark itself is included, so in the example above the ends 10:05, 10:06 and
        // 10:07 are produced; if the next end is already past the watermark, nothing is saved.
        while (!nextEnd.isAfter(endWatermark)) {
            LocalDateTime start = nextEnd.minus(BUCKET);
            List<CpuUsageSample> samples = metricRepository.findCpuUsageSamples(start, nextEnd);
            CpuUsageStatsResult result = calculator.calculate(samples, start, nextEnd, BIN_SIZE);

            DiagnosticCpuUsageEntity entity = new DiagnosticCpuUsageEntity();
            entity.setTimestamp(nextEnd);
            entity.setAverage(result.avgVCpu());
            entity.setPeak(result.peakVCpu());
            cpuUsageRepository.save(entity);

            // firstStart and lastEnd only feed the summary log below.
            if (firstStart == null) {
                firstStart = start;
            }
            lastEnd = nextEnd;
            generated++;
            nextEnd = nextEnd.plus(BUCKET);
        }

        if (generated == 0) {
            log.info("Generated 0 cpu usages (nothing to process up to {})", endWatermark);
        } else {
            log.info("Generated {} cpu usages for range [{}, {}]", generated, firstStart, lastEnd);
        }
    }
}
