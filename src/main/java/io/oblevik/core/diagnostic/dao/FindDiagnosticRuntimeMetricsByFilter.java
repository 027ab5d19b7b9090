/*
 * Criteria read by FindDiagnosticRuntimeMetricsBySpecification; a null component skips that
 * condition.
 */
package io.oblevik.core.diagnostic.dao;

import java.time.LocalDateTime;

import lombok.Builder;

@Builder
public record FindDiagnosticRuntimeMetricsByFilter(String instanceId, LocalDateTime timestampFrom, LocalDateTime timestampTo) {
}
