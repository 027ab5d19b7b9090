package io.oblevik.runtime.profiler.callstack;

/**
 * Leaves the recorded events on the thread, where the caller reads and clears them.
 */
public class NoopDiagnosticCallStackFlushStrategy implements DiagnosticCallStackFlushStrategy {

    @Override
    public void flush(DiagnosticCallStack stack, String instanceId) {
        // the events stay on the thread's stack
    }
}
