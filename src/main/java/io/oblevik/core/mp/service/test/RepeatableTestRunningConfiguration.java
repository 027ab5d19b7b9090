package io.oblevik.core.mp.service.test;

import java.time.Duration;

import lombok.Value;

/**
 * How often a test case or batch is run: for a duration (taking precedence when set) or a fixed
 * number of times.
 */
@Value
public class RepeatableTestRunningConfiguration {

    int repeatCount;
    Duration repeatDuration;

    public RepeatableTestRunningConfiguration(int repeatCount, Duration repeatDuration) {
        if (repeatDuration == null && repeatCount < 1) {
            throw new IllegalArgumentException("repeat count must be at least 1: " + repeatCount);
        }
        this.repeatCount = repeatCount;
        this.repeatDuration = repeatDuration;
    }

    /** Run once. */
    public static RepeatableTestRunningConfiguration single() {
        return new RepeatableTestRunningConfiguration(1, null);
    }
}
