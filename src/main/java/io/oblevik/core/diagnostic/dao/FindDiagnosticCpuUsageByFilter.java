/*
 * Lombok-built record holding a from/to timestamp pair for CPU usage queries.
 */
package io.oblevik.core.diagnostic.dao;

import java.time.LocalDateTime;

import lombok.Builder;

@Builder
public record FindDiagnosticCpuUsageByFilter(
    LocalDateTime timestampFrom,
    LocalDateTime timestampTo
) {
}
