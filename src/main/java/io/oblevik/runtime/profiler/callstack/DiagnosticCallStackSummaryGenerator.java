package io.oblevik.runtime.profiler.callstack;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns recorded events into a summary tree: repeated evaluations of the same element under the same parent become
 * one node with a count. Several different outermost elements are grouped under a node without element; the total
 * is the time of all outermost evaluations.
 */
public class DiagnosticCallStackSummaryGenerator {

    public DiagnosticCallStackSummary generate(DiagnosticCallStack stack) {
        List<DiagnosticCallStackEvent> events = stack == null ? List.of() : stack.getEvents();
        if (events.isEmpty()) {
            return new DiagnosticCallStackSummary(null, 0);
        }
        DiagnosticCallStackSummaryNode group = new DiagnosticCallStackSummaryNode(null, null);
        addAll(group, events);
        long total = group.getDurationNanos();
        if (group.getChildren().size() == 1) {
            return new DiagnosticCallStackSummary(group.getChildren().get(0), total);
        }
        group.setCount(1);
        return new DiagnosticCallStackSummary(group, total);
    }

    private void addAll(DiagnosticCallStackSummaryNode parent, List<DiagnosticCallStackEvent> events) {
        for (DiagnosticCallStackEvent event : events) {
            if (!event.isFinished()) {
                continue;
            }
            DiagnosticCallStackSummaryNode node = new DiagnosticCallStackSummaryNode(event.getElementName(), event.getElementType());
            node.setCount(1);
            node.setDurationNanos(event.getDurationNanos());
            addAll(node, new ArrayList<>(event.getChildren()));
            DiagnosticCallStackSummaryNode same = parent.findChild(event.getElementType(), event.getElementName());
            if (same != null) {
                same.mergeWith(node);
            } else {
                parent.getChildren().add(node);
            }
            if (parent.getElementType() == null && parent.getElementName() == null) {
                parent.setDurationNanos(parent.getDurationNanos() + event.getDurationNanos());
            }
        }
    }
}
