/*
 * Keeps a per-thread flag marking a test run in progress; an unset value counts as not running,
 * and stopRunning removes the entry rather than storing false.
 */
package io.oblevik.core.mp.service.test;

public class TesterState {

    private static final ThreadLocal<Boolean> running = new ThreadLocal<>();

    public static boolean isRunning() {
        return Boolean.TRUE.equals(running.get());
    }

    public static boolean isNotRunning() {
        return !isRunning();
    }

    public static void startRunning() {
        running.set(true);
    }

    public static void stopRunning() {
        running.remove();
    }
}
