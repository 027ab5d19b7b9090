/*
 * Splits the window from 'from' to 'to' into fixed-size bins and adds each sample's vCPU usage to
 * its bin. It then reports the mean over non-empty bins and the largest bin total.
 */
package io.oblevik.core.diagnostic.domain;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

public class CpuUsageStatsCalculator {

    public CpuUsageStatsResult calculate(List<CpuUsageSample> samples, LocalDateTime from, LocalDateTime to, Duration binSize) {
        if (!from.isBefore(to)) throw new IllegalArgumentException("'from' must be before 'to'");
        if (binSize.isZero() || binSize.isNegative()) throw new IllegalArgumentException("binSize must be positive");

        Duration total = Duration.between(from, to);
        if (binSize.compareTo(total) > 0) throw new IllegalArgumentException("binSize must not exceed the duration between 'from' and 'to'");

        // Rounds up so that a partial last bin still counts: 25 minutes in 10-minute bins gives 3
        // bins.
        int binCount = (int) Math.ceil((double) total.toNanos() / binSize.toNanos());
        double[] binSums = new double[binCount];

        for (CpuUsageSample sample : samples) {
            // Load is clamped to 0..1 before scaling, so a load of 0.5 on 4 vCPUs adds 2.0.
            double load = Math.min(Math.max(sample.cpuProcessLoad(), 0.0), 1.0);
            double usage = load * sample.virtualCpuCount();
            long nanosSinceStart = Duration.between(from, sample.timestamp()).toNanos();
            int binIdx = (int)(nanosSinceStart / binSize.toNanos());
            // A sample at 10:20, in the window 10:00–10:20 with 10-minute bins, gets index 2 and
            // is folded into the last bin.
            if (binIdx >= binCount) binIdx = binCount - 1;
            binSums[binIdx] += usage;
        }

        double sum = 0;
        double peak = 0;
        int nonEmptyBins = 0;
        for (double v : binSums) {
            if (v > 0) { sum += v; nonEmptyBins++; }
            if (v > peak) peak = v;
        }
        // Zero bins are left out of the mean: bins [2.0, 0, 3.0] give an avg of 2.5 and a peak of
        // 3.0.
        double avg = nonEmptyBins == 0 ? 0.0 : sum / nonEmptyBins;

        return new CpuUsageStatsResult(avg, peak, from, to, binSize);
    }
}
