/*
 * Flags, per thread, that a batch test run is in progress. startRunning, isRunning and stopRunning
 * only see the flag of their own thread, and an unset flag reads as not running.
 */
package io.oblevik.core.mp.service.test;

public class BatchTesterState {

    private static final ThreadLocal<Boolean> running = new ThreadLocal<>();

    public static boolean isRunning() {
        return Boolean.TRUE.equals(running.get());
    }

    public static boolean isNotRunning() {
        return !isRunning();
    }

    public static void startRunning() {
        running.set(Boolean.TRUE);
    }

    public static void stopRunning() {
        running.remove();
    }
}
