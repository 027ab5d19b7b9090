/*
 * Implements every progress callback as a no-op, so code that requires a listener can run without
 * reporting progress anywhere.
 */
package io.oblevik.core.mp.service.util;

public class FakeProcessProgressListener implements ProcessProgressListener {
    @Override
    public void setHeadTotal(int total) {
    }

    @Override
    public void processHeadPosition(int current, String message) {
    }

    @Override
    public void setSubheadingTotal(int total) {
    }

    @Override
    public void processSubheading(int current, String message) {
    }

    @Override
    public void processIsFinished(String message) {
    }
}
