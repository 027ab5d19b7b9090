/*
 * A node of the recorded call tree: it is created with a start time, gets children appended while
 * open, and is then finished with its duration and failure flag. The mutators are package-private,
 * so only the stack itself changes an event.
 */
package io.oblevik.runtime.profiler.callstack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * One recorded evaluation of an element on a thread's call stack, with the evaluations it made.
 */
@Getter
public class DiagnosticCallStackEvent {

    /**
     * Kinds of evaluated elements; the names are stored.
     */
    public enum ElementType {
        PARAMETER,
        FUNCTION,
        FLOW,
        DOMAIN_ATTRIBUTE
    }

    private final ElementType elementType;
    private final String elementName;
    private final long startNanos;
    /**
     * -1 marks an event that is still open; isFinished tests for it, and the summary generator
     * skips such events.
     */
    private long durationNanos = -1;
    private boolean failed;
    private final List<DiagnosticCallStackEvent> children = new ArrayList<>();

    DiagnosticCallStackEvent(ElementType elementType, String elementName, long startNanos) {
        this.elementType = elementType;
        this.elementName = elementName;
        this.startNanos = startNanos;
    }

    void finish(long endNanos, boolean failed) {
        this.durationNanos = endNanos - startNanos;
        this.failed = failed;
    }

    void addChild(DiagnosticCallStackEvent child) {
        children.add(child);
    }

    /**
     * Read-only view; inside this class, children are added only through addChild.
     */
    public List<DiagnosticCallStackEvent> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public boolean isFinished() {
        return durationNanos >= 0;
    }
}
