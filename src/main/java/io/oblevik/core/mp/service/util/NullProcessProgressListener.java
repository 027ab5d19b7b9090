/*
 * Discards every progress callback, giving callers that need a non-null listener an implementation
 * that does nothing.
 */
package io.oblevik.core.mp.service.util;

public class NullProcessProgressListener implements ProcessProgressListener {
	@Override
    public void setHeadTotal(int total) {}

	@Override
    public void processHeadPosition(int current, String message) { }

	@Override
    public void setSubheadingTotal(int total) { }

	@Override
    public void processSubheading(int current, String message) { }

	@Override
    public void processIsFinished(String message) { }
}
