/*
 * Result of CpuUsageStatsCalculator: mean and peak bin vCPU usage, plus the window and bin size
 * used.
 */
package io.oblevik.core.diagnostic.domain;

import java.time.Duration;
import java.time.LocalDateTime;

public record CpuUsageStatsResult(
        double avgVCpu,
        double peakVCpu,
        LocalDateTime from,
        LocalDateTime to,
        Duration binSize
) {
}
