package io.oblevik.runtime.profiler.callstack;

/**
 * Decides what happens to a thread's call stack when its outermost recorded evaluation ends.
 */
public interface DiagnosticCallStackFlushStrategy {

    void flush(DiagnosticCallStack stack, String instanceId);
}
