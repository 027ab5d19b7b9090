package io.oblevik.runtime.function.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates the logger bound to one function, sharing the listeners attached to the engine.
 */
public class FunctionLoggerCreator {

    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(LogListener listener) {
        listeners.add(listener);
    }

    public RuntimeLogger create(String functionName, FunctionLogLevel level) {
        return new RuntimeLogger(functionName, level, listeners);
    }
}
