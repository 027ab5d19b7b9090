package io.oblevik.runtime.profiler.callstack;

import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent.ElementType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

/**
 * The evaluations recorded on the current thread: finished outermost events (roots) with their nested events.
 * Roots stay until {@link #clear()}; only the latest {@value #MAX_ROOTS} are kept, so a thread that is never
 * cleared does not grow without bound.
 */
public final class DiagnosticCallStack {

    static final int MAX_ROOTS = 1000;

    private static final ThreadLocal<DiagnosticCallStack> CURRENT = ThreadLocal.withInitial(DiagnosticCallStack::new);

    private final List<DiagnosticCallStackEvent> roots = new ArrayList<>();
    private final Deque<DiagnosticCallStackEvent> open = new ArrayDeque<>();

    private DiagnosticCallStack() {
    }

    public static DiagnosticCallStack current() {
        return CURRENT.get();
    }

    public static void clear() {
        CURRENT.remove();
    }

    /**
     * Runs the evaluation as an event of the current thread's stack; when it is the outermost one, hands the stack
     * to the strategy afterwards (if any).
     */
    public static <T> T record(ElementType type, String name, DiagnosticCallStackFlushStrategy strategy, String instanceId, Supplier<T> evaluation) {
        DiagnosticCallStack stack = current();
        DiagnosticCallStackEvent event = stack.start(type, name);
        boolean failed = true;
        try {
            T result = evaluation.get();
            failed = false;
            return result;
        } finally {
            stack.end(event, failed);
            if (stack.open.isEmpty() && strategy != null) {
                strategy.flush(stack, instanceId);
            }
        }
    }

    public List<DiagnosticCallStackEvent> getEvents() {
        return Collections.unmodifiableList(roots);
    }

    public boolean isEmpty() {
        return roots.isEmpty();
    }

    private DiagnosticCallStackEvent start(ElementType type, String name) {
        DiagnosticCallStackEvent event = new DiagnosticCallStackEvent(type, name, System.nanoTime());
        DiagnosticCallStackEvent parent = open.peek();
        if (parent != null) {
            parent.addChild(event);
        }
        open.push(event);
        return event;
    }

    private void end(DiagnosticCallStackEvent event, boolean failed) {
        event.finish(System.nanoTime(), failed);
        while (!open.isEmpty()) {
            if (open.pop() == event) {
                break;
            }
        }
        if (open.isEmpty()) {
            roots.add(event);
            if (roots.size() > MAX_ROOTS) {
                roots.remove(0);
            }
        }
    }
}
