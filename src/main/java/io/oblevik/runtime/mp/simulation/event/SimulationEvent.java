/*
 * Wraps a simulation step in an EventObject whose source is the emitter and whose name tells
 * listeners which step it is; toString shows only the class name and that event name.
 */
package io.oblevik.runtime.mp.simulation.event;

import java.util.EventObject;

import lombok.Getter;

/**
 * A step of a simulation, named by the event name.
 */
@Getter
public class SimulationEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String eventName;

    public SimulationEvent(Object source, String eventName) {
        super(source);
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + eventName + "]";
    }
}
