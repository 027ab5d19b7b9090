/*
 * Writes each progress step to the debug log, as "current/overall" when the total is known and as
 * the current count alone when overall is the unknown-total sentinel.
 */
package io.oblevik.core.service;

import lombok.extern.slf4j.Slf4j;

import static io.oblevik.core.service.IntegerProgressConstants.UNKNOWN_OVERALL_NUMBER;

@Slf4j
public class BasicLoggerIntegerProgressListener implements IntegerProgressListener {

    @Override
    public void nextStep(int current, int overall) {
        if (isUnknownOverallCount(overall)) {
            log.debug("{} objects resolved", current);
        } else {
            log.debug("{}/{} objects resolved", current, overall);
        }
    }

    private boolean isUnknownOverallCount(int overall) {
        // Only an exact match with the sentinel counts, so any other negative total is still
        // logged as a fraction.
        return overall == UNKNOWN_OVERALL_NUMBER;
    }
}
