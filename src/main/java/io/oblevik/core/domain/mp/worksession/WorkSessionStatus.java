/*
 * Lifecycle states of a work session, stored by name as VARCHAR.
 */
package io.oblevik.core.domain.mp.worksession;

public enum WorkSessionStatus {
	OPEN, REJECTED, PUBLISHED
}
