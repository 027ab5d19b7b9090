/*
 * Routes log lines from running functions into the evaluation result bound to the current thread,
 * translating slf4j levels into evaluation message types and stamping each line with the current
 * time. Callers bind a result before a run and unbind it afterwards; lines logged while nothing is
 * bound are dropped.
 */
package io.oblevik.core.mp.service.function.log;

import com.google.common.collect.ImmutableMap;

import io.oblevik.core.mp.context.evaluation.EvaluationMessageType;
import io.oblevik.core.mp.context.evaluation.EvaluationResult;
import io.oblevik.runtime.function.log.LogListener;

import java.util.Map;

import org.slf4j.event.Level;

public final class SimulationLogListener implements LogListener {
    /**
     * Per-thread, so concurrent evaluations each receive only their own logs; removing the value
     * after a run keeps a pooled thread from writing into a stale result.
     */
    private final static ThreadLocal<EvaluationResult> CURRENT_EVALUATION = new ThreadLocal<>();
    private final static Map<Level, EvaluationMessageType> LEVEL_MAPPING = ImmutableMap.of(
            Level.ERROR, EvaluationMessageType.ERROR,
            Level.WARN, EvaluationMessageType.WARN,
            Level.INFO, EvaluationMessageType.INFO,
            Level.DEBUG, EvaluationMessageType.DEBUG,
            Level.TRACE, EvaluationMessageType.TRACE
    );

    public static EvaluationResult current() {
        return CURRENT_EVALUATION.get();
    }

    public static void bindToCurrentThread(EvaluationResult result) {
        if (result != null) {
            CURRENT_EVALUATION.set(result);
        } else {
            unbindFromCurrentThread();
        }
    }

    public static void unbindFromCurrentThread() {
        CURRENT_EVALUATION.remove();
    }

    @Override
    public void listen(Level level, String msg) {
        EvaluationResult result = current();
        if (result != null) {
            result.addLog(LEVEL_MAPPING.get(level), msg, System.currentTimeMillis());
        }
    }
}
