/*
 * A read-only copy of DiagnosticRuntimeMetricEntity, holding the same fields with the same types
 * in the same order. Because the record's canonical constructor is positional, any column added,
 * removed or reordered in the entity needs the same change here. Otherwise arguments will shift
 * into the wrong components, which the compiler cannot catch when neighbouring types match.
 */
package io.oblevik.core.diagnostic.dto;

import java.time.LocalDateTime;

public record DiagnosticRuntimeMetricDto(long id, String instanceId, LocalDateTime timestamp,
                                         double cpuProcessLoad, double cpuSystemLoad, double systemLoadAverage,
                                         long heapUsedBytes, long heapMaxBytes, long nonHeapUsedBytes,
                                         long memPoolEdenBytes, long memPoolSurvivorBytes, long memPoolOldGenBytes,
                                         long memPoolMetaspaceBytes, long committedVirtualMemoryBytes,
                                         long systemFreeMemoryBytes, long systemTotalMemoryBytes,
                                         int threadCount, int peakThreadCount, int daemonThreadCount,
                                         long gcYoungCount, long gcYoungTimeMs, long gcOldCount, long gcOldTimeMs,
                                         long jvmUptimeMs) {
}
