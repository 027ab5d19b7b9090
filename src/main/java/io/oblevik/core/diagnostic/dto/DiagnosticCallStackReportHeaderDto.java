/*
 * The report's fields without its summary, so lists of reports can be shown without the full
 * call-stack data. The id here is a primitive long and cannot be null.
 */
package io.oblevik.core.diagnostic.dto;

import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;

import java.time.LocalDateTime;

public record DiagnosticCallStackReportHeaderDto(long id, String elementName,
                                                 DiagnosticCallStackEvent.ElementType elementType,
                                                 LocalDateTime createDate, String instanceName, String instanceId,
                                                 long totalDurationNanos) {
}
