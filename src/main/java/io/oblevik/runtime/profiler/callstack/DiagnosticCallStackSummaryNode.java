package io.oblevik.runtime.profiler.callstack;

import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent.ElementType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A node of the summarised call tree: an element, how often it was evaluated at this place of the tree, the total
 * time spent (nested evaluations included) and the elements it evaluated.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiagnosticCallStackSummaryNode {

    private String elementName;
    private ElementType elementType;
    private long count;
    private long durationNanos;
    private List<DiagnosticCallStackSummaryNode> children = new ArrayList<>();

    public DiagnosticCallStackSummaryNode(String elementName, ElementType elementType) {
        this.elementName = elementName;
        this.elementType = elementType;
    }

    public DiagnosticCallStackSummaryNode copy() {
        DiagnosticCallStackSummaryNode copy = new DiagnosticCallStackSummaryNode(elementName, elementType);
        copy.count = count;
        copy.durationNanos = durationNanos;
        children.forEach(c -> copy.children.add(c.copy()));
        return copy;
    }

    /**
     * Adds the other tree to this one: counts and durations are summed, children of the same element are merged
     * and the other's remaining children are appended (as copies).
     */
    public DiagnosticCallStackSummaryNode mergeWith(DiagnosticCallStackSummaryNode other) {
        if (other == null) {
            return this;
        }
        count += other.count;
        durationNanos += other.durationNanos;
        for (DiagnosticCallStackSummaryNode otherChild : other.children) {
            DiagnosticCallStackSummaryNode same = findChild(otherChild.elementType, otherChild.elementName);
            if (same != null) {
                same.mergeWith(otherChild);
            } else {
                children.add(otherChild.copy());
            }
        }
        return this;
    }

    DiagnosticCallStackSummaryNode findChild(ElementType type, String name) {
        for (DiagnosticCallStackSummaryNode child : children) {
            if (child.elementType == type && Objects.equals(child.elementName, name)) {
                return child;
            }
        }
        return null;
    }
}
