/*
 * Spring bean whose single method pairs a debug-log listener with the unknown-total sentinel, so
 * steps log as plain counts and notifyFinish keeps the accumulated count.
 */
package io.oblevik.core.service;

import org.springframework.stereotype.Component;

import static io.oblevik.core.service.IntegerProgressConstants.UNKNOWN_OVERALL_NUMBER;

@Component
public class ProgressNotifierFactory {
    public IntegerProgressListener.ProgressNotifier createUnknownOverallCountSimpleLoggerNotifier() {
        return new IntegerProgressListener.ProgressNotifier(
                new BasicLoggerIntegerProgressListener(),
                UNKNOWN_OVERALL_NUMBER);
    }
}
