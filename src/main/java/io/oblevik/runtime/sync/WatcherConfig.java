package io.oblevik.runtime.sync;

import lombok.Getter;

/**
 * Settings of a BaseWatcher: the pause between two passes, in seconds.
 */
@Getter
public class WatcherConfig {

    private int pauseSeconds = 10;

    public WatcherConfig pause(int seconds) {
        if (seconds <= 0) {
            throw new IllegalArgumentException("pause must be positive: " + seconds);
        }
        this.pauseSeconds = seconds;
        return this;
    }
}
