/*
 * Holds listeners in a copy-on-write list, so a listener registered during a dispatch gets only
 * later events. A listener registered twice is called twice.
 */
package io.oblevik.runtime.mp.simulation.event;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches events to the registered listeners, synchronously and in registration order.
 */
public class SimulationListenerSupport {

    private final List<SimulationListener> listeners = new CopyOnWriteArrayList<>();

    public void registerListeners(Collection<? extends SimulationListener> newListeners) {
        listeners.addAll(newListeners);
    }

    public void dispatchEvent(SimulationEvent event) {
        // A listener that throws stops delivery of this event to every listener after it.
        for (SimulationListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
