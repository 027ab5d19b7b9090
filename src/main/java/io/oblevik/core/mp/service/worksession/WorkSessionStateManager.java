/*
 * Holds a set of state listeners and passes each reported work session update to all of them.
 * Registration and removal lock the set, while dispatch iterates a snapshot array, so changes to
 * the set during dispatch do not affect the current loop.
 */
package io.oblevik.core.mp.service.worksession;

import io.oblevik.core.mp.api.dto.worksession.WorkSession;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Responsible for reporting updates with worksession status/elements.
 */
@Component
@Slf4j
public class WorkSessionStateManager {

    /**
     * Because this is a set, a listener registered twice is held once and notified once.
     */
    private final Collection<WorkSessionStateListener> stateListeners = Collections.synchronizedSet(new HashSet<>());

    public void registerStateListener(WorkSessionStateListener listener) {
        synchronized (stateListeners) {
            stateListeners.add(listener);
        }
    }

    public void unregisterStateListener(WorkSessionStateListener listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    /**
     * Package-private, so updates can be triggered only from this package.
     */
    void triggerSessionUpdateAction(WorkSession workSession) {
        log.debug("triggering update action for sid:{}", workSession.getId());
        WorkSessionStateListener[] snapshot = stateListeners.toArray(new WorkSessionStateListener[0]);
        // A listener that throws ends the loop, and the listeners after it in the snapshot are not
        // called.
        for (WorkSessionStateListener listener : snapshot) {
            listener.workSessionUpdated(workSession);
        }
    }
}
