package io.oblevik.core.mp.service.hardlink;

/**
 * 
 * PROCESSED job successfully linked params and deduplicate digest space
 * 
 * SKIPPED job did not take any action (e.g. it is disabled or no parameter has changed since the last run)
 * 
 * ABORTED job did not do anything, as it was interrupted by a concurrent activity to change the already scanned parameters 
 * 
 * FAILED unexpected exception occurred while performing deduplication
 */
public enum JobStatus {	
	
	/**
	 * Only PROCESSED results print link and entry counts in toString.
	 */
	PROCESSED, SKIPPED, ABORTED, FAILED

}
