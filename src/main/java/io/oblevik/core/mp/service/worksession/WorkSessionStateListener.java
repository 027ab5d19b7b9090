/*
 * Callback that receives a work session whenever an update is reported.
 */
package io.oblevik.core.mp.service.worksession;

import io.oblevik.core.mp.api.dto.worksession.WorkSession;

@FunctionalInterface
public interface WorkSessionStateListener {
    void workSessionUpdated(WorkSession workSession);
}
