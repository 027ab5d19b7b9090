/*
 * Callback that SimulationListenerSupport calls once per dispatched event, on the dispatching
 * thread.
 */
package io.oblevik.runtime.mp.simulation.event;

public interface SimulationListener {

    void onEvent(SimulationEvent event);
}
