/*
 * Callback contract for two-level progress: head total and position, subheading total and
 * position, then completion.
 */
package io.oblevik.core.mp.service.util;

public interface ProcessProgressListener {
	void setHeadTotal(int total);
	
	void processHeadPosition(int current, String message);

	void setSubheadingTotal(int total);

	void processSubheading(int current, String message);

	void processIsFinished(String message);
}
