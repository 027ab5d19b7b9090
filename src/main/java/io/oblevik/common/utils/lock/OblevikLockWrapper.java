package io.oblevik.common.utils.lock;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Runs actions under one lock shared by all callers in this JVM, so the cache watchers never work at
 * the same time.
 */
public final class OblevikLockWrapper {

    private static final ReentrantLock LOCK = new ReentrantLock();

    private OblevikLockWrapper() {
    }

    /**
     * A RuntimeException of the action goes to the error handler and is not rethrown; the lock is
     * released in every case.
     */
    public static void executeWithLock(Runnable action, Consumer<RuntimeException> onError) {
        LOCK.lock();
        try {
            action.run();
        } catch (RuntimeException e) {
            onError.accept(e);
        } finally {
            LOCK.unlock();
        }
    }
}
