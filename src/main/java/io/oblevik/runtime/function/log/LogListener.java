package io.oblevik.runtime.function.log;

import org.slf4j.event.Level;

/**
 * Receives every message a function logs, synchronously on the thread that runs the function.
 */
public interface LogListener {

    void listen(Level level, String msg);
}
