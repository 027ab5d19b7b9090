package io.oblevik.common.profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Times actions and keeps, per group and name, the call count and total time; each timing is logged
 * at debug level with the running average.
 */
@Slf4j
public final class ProfilerManager {

    private static final Map<String, Timing> TIMINGS = new ConcurrentHashMap<>();

    private ProfilerManager() {
    }

    /**
     * Runs the action and returns its result; the time is recorded even when it throws.
     */
    public static <T> T doProfile(String group, String name, Supplier<T> action) {
        long start = System.nanoTime();
        try {
            return action.get();
        } finally {
            record(group, name, System.nanoTime() - start);
        }
    }

    static void record(String group, String name, long nanos) {
        Timing timing = TIMINGS.computeIfAbsent(group + "." + name, k -> new Timing());
        timing.count.increment();
        timing.totalNanos.add(nanos);
        if (log.isDebugEnabled()) {
            long count = timing.count.sum();
            log.debug("profile {}.{}: {} us (calls={}, avg={} us)", group, name, nanos / 1_000,
                    count, timing.totalNanos.sum() / count / 1_000);
        }
    }

    private static final class Timing {
        private final LongAdder count = new LongAdder();
        private final LongAdder totalNanos = new LongAdder();
    }
}
