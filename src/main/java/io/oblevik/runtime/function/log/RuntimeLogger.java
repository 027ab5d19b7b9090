package io.oblevik.runtime.function.log;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.event.Level;

/**
 * The logger a function's code sees as {@code log}. Messages below the function's level are dropped; the rest go to
 * the application log and to every attached listener.
 */
@Slf4j
public class RuntimeLogger {

    private final String functionName;
    private final FunctionLogLevel level;
    private final List<LogListener> listeners;

    RuntimeLogger(String functionName, FunctionLogLevel level, List<LogListener> listeners) {
        this.functionName = functionName;
        this.level = level == null ? FunctionLogLevel.getDefault() : level;
        this.listeners = listeners;
    }

    public void error(Object msg) {
        write(Level.ERROR, msg);
    }

    public void warn(Object msg) {
        write(Level.WARN, msg);
    }

    public void info(Object msg) {
        write(Level.INFO, msg);
    }

    public void debug(Object msg) {
        write(Level.DEBUG, msg);
    }

    public void trace(Object msg) {
        write(Level.TRACE, msg);
    }

    private void write(Level msgLevel, Object msg) {
        if (!level.isEnabled(msgLevel)) {
            return;
        }
        String text = String.valueOf(msg);
        log.atLevel(msgLevel).log("[{}] {}", functionName, text);
        for (LogListener listener : listeners) {
            listener.listen(msgLevel, text);
        }
    }
}
