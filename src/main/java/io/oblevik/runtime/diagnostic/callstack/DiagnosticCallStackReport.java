/*
 * Carries one profiled call stack of an evaluated element, with its total duration and timing
 * summary, as written by the report DAO.
 */
package io.oblevik.runtime.diagnostic.callstack;

import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummary;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One stored call-stack profile of an evaluated element.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "summary")
public class DiagnosticCallStackReport {

    private String elementName;
    private DiagnosticCallStackEvent.ElementType elementType;
    private LocalDateTime createDate;
    private String instanceId;
    private long totalDurationNanos;
    /**
     * Left out of toString; the DAO stores it as JSON.
     */
    private DiagnosticCallStackSummary summary;
}
