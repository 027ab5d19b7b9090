/*
 * One CPU reading: process load and vCPU count at a moment.
 */
package io.oblevik.core.diagnostic.domain;

import java.time.LocalDateTime;

public record CpuUsageSample(LocalDateTime timestamp, double cpuProcessLoad, int virtualCpuCount) {
}
