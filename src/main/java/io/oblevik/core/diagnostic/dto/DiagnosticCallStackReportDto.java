/*
 * An immutable call-stack report for one element, with its instance, creation time and total
 * duration, plus the full summary.
 */
package io.oblevik.core.diagnostic.dto;

import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummary;

import java.time.LocalDateTime;

public record DiagnosticCallStackReportDto(Long id, String elementName, DiagnosticCallStackEvent.ElementType elementType,
                                           LocalDateTime createDate, String instanceName, String instanceId,
                                           long totalDurationNanos, DiagnosticCallStackSummary summary) {

    /**
     * This constructor leaves the id null and takes totalDurationNanos from the summary, so the
     * two agree. A null summary throws a NullPointerException.
     */
    public DiagnosticCallStackReportDto(String elementName,
                                        DiagnosticCallStackEvent.ElementType elementType,
                                        LocalDateTime createDate, String instanceName, String instanceId,
                                        DiagnosticCallStackSummary summary) {
        this(null, elementName, elementType, createDate, instanceName, instanceId,
                summary.getTotalDurationNanos(), summary);
    }

    /**
     * Passes strings, times and the enum through unchanged, since they are immutable. Only the
     * summary is replaced by summary.copy(), so this copy does not hold the same summary object as
     * the original.
     */
    public DiagnosticCallStackReportDto copy() {
        return new DiagnosticCallStackReportDto(this.id, this.elementName, this.elementType,
                this.createDate, this.instanceName, this.instanceId, this.totalDurationNanos, this.summary.copy());
    }
}
