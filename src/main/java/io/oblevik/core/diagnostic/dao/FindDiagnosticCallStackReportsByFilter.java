/*
 * Lombok-built search criteria for call-stack reports; the specification builder ignores every
 * null field and every blank string field.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;

import java.time.LocalDateTime;

import lombok.Builder;

@Builder
public record FindDiagnosticCallStackReportsByFilter(
    String elementName,
    DiagnosticCallStackEvent.ElementType elementType,
    LocalDateTime dateFrom,
    LocalDateTime dateTo,
    String instanceId,
    String instanceName
) {
}
