package io.oblevik.core.utils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class ExecutorUtil {

    private static final int DEFAULT_TIMEOUT_SECONDS = 60;

    private ExecutorUtil() {
        throw new UnsupportedOperationException("util class");
    }

    public static void shutDown(ExecutorService executor) {
        shutDown(executor, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Stops taking new tasks, waits at most timeoutSeconds for running ones, then cancels whatever
     * is left. An interrupt while waiting cancels at once and is kept on the thread.
     */
    public static void shutDown(ExecutorService executor, int timeoutSeconds) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                List<Runnable> dropped = executor.shutdownNow();
                log.warn("executor did not stop within {} s, cancelled {} queued tasks", timeoutSeconds, dropped.size());
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
