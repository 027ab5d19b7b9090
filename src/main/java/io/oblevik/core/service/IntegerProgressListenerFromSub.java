/*
 * Forwards each progress step to a process progress listener's subheading, using the fixed message
 * given at construction.
 */
package io.oblevik.core.service;

import io.oblevik.core.mp.service.util.ProcessProgressListener;

public class IntegerProgressListenerFromSub implements IntegerProgressListener {
    private ProcessProgressListener listener;
    private String message;

    public IntegerProgressListenerFromSub(ProcessProgressListener listener, String message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void nextStep(int current, int overall) {
        // The total is set again before every report, so whatever overall arrives, the sentinel
        // included, is passed on unchanged.
        listener.setSubheadingTotal(overall);
        listener.processSubheading(current, message);
    }
}
