package io.oblevik.core.mp.service.worksession;

import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;

/**
 * Listener for actions on work session.
 *
 */
@FunctionalInterface
public interface WorkSessionElementListener {
    /**
     * Action performed on work session and/or element
     * @param sessionId work session id
     * @param elementId element id
     * @param status new work session status
     */
    void performOperation(int sessionId, int elementId, WorkSessionStatus status);
}
