/*
 * Reports each progress callback as a debug log line that starts with "Progress: ". Totals,
 * positions and messages are passed as SLF4J placeholder arguments rather than being concatenated
 * into the text.
 */
package io.oblevik.core.mp.service.util;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LoggingProgressListener implements ProcessProgressListener {
    private static final String PREFIX = "Progress: ";

    @Override
    public void setHeadTotal(int total) {
        log("head total: {}", total);
    }

    @Override
    public void processHeadPosition(int current, String message) {
        log("head position: {}, message: {}", current, message);
    }

    @Override
    public void setSubheadingTotal(int total) {
        log("subheading total: {}", total);
    }

    @Override
    public void processSubheading(int current, String message) {
        log("subhead position: {}, message: {}", current, message);
    }

    @Override
    public void processIsFinished(String message) {
        log("finished, message: {}", message);
    }

    /**
     * Only the fixed prefix is joined to the format string, so the {} placeholders still line up
     * with args. Nothing is printed unless debug logging is enabled for this class.
     */
    private void log(String message, Object... args) {
        log.debug(PREFIX + message, args);
    }
}
