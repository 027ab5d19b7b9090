package io.oblevik.runtime.mp.simulation;

import io.oblevik.runtime.mp.simulation.event.SimulationListener;

/**
 * Evaluates an element over a series of samples and reports each step to its listeners.
 */
public interface Simulator {

    void initialize(Object parameters, String profileCode);

    void registerListeners(SimulationListener... listeners);

    void execute();
}
