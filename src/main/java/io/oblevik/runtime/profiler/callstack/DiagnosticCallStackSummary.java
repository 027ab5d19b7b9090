/*
 * Holds a summary tree and its total time, read by Jackson with unknown fields ignored; copy
 * returns a copy of the whole node tree, so merging into the copy leaves this one untouched.
 */
package io.oblevik.runtime.profiler.callstack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The summarised call tree of a recorded evaluation and its total time.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiagnosticCallStackSummary {

    private DiagnosticCallStackSummaryNode rootNode;
    private long totalDurationNanos;

    public DiagnosticCallStackSummary copy() {
        return new DiagnosticCallStackSummary(rootNode == null ? null : rootNode.copy(), totalDurationNanos);
    }
}
