/*
 * Adapts the engine's attribute interception to the diagnostic call stack, so each domain
 * attribute evaluation becomes a DOMAIN_ATTRIBUTE event on the current thread's stack.
 */
package io.oblevik.runtime.profiler.callstack;

import io.oblevik.runtime.core.domain.AttributeInterceptor;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent.ElementType;

import java.util.function.Supplier;

/**
 * Records every domain attribute evaluation on the thread's call stack.
 */
public class DiagnosticAttributeInterceptor implements AttributeInterceptor {

    private final DiagnosticCallStackFlushStrategy strategy;
    private final String instanceId;

    public DiagnosticAttributeInterceptor(DiagnosticCallStackFlushStrategy strategy, String instanceId) {
        this.strategy = strategy;
        this.instanceId = instanceId;
    }

    @Override
    public Object intercept(String attributePath, Supplier<Object> evaluation) {
        // The result or exception passes through unchanged; the strategy is flushed only when this
        // attribute was the outermost open event and a strategy is set.
        return DiagnosticCallStack.record(ElementType.DOMAIN_ATTRIBUTE, attributePath, strategy, instanceId, evaluation);
    }
}
