package io.oblevik.runtime.function.log;

import org.slf4j.event.Level;

/**
 * Threshold of the messages a function writes through its logger; the names are stored in the database.
 */
public enum FunctionLogLevel {

    OFF(-1),
    ERROR(Level.ERROR.toInt()),
    WARN(Level.WARN.toInt()),
    INFO(Level.INFO.toInt()),
    DEBUG(Level.DEBUG.toInt()),
    TRACE(Level.TRACE.toInt());

    private final int threshold;

    FunctionLogLevel(int threshold) {
        this.threshold = threshold;
    }

    public static FunctionLogLevel getDefault() {
        return INFO;
    }

    /**
     * True when a message of the given level passes this threshold (slf4j levels grow with severity).
     */
    public boolean isEnabled(Level level) {
        return threshold >= 0 && level.toInt() >= threshold;
    }
}
