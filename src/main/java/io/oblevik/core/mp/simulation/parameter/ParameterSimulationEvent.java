/*
 * Event naming a simulation phase and, depending on the phase, carrying the data set being
 * calculated and a sample with its computed value. The constants are the six phase names the
 * simulator raises and the builder switches on. newEvent and the package-private with-methods let
 * the simulator build and fill an event in a single chained expression.
 */
package io.oblevik.core.mp.simulation.parameter;

import io.oblevik.runtime.mp.simulation.event.SimulationEvent;

import lombok.Getter;

@Getter
public class ParameterSimulationEvent extends SimulationEvent {

    private static final long serialVersionUID = 1759868754395263221L;

    static final String EVENT_SIMULATION_STARTED = "SIMULATION_STARTED";
    static final String EVENT_SIMULATION_FINISHED = "SIMULATION_FINISHED";
    static final String EVENT_BEFORE_SAMPLE_CALCULATION = "BEFORE_SAMPLE_CALCULATION";
    static final String EVENT_AFTER_SAMPLE_CALCULATION = "AFTER_SAMPLE_CALCULATION";
    static final String EVENT_BEFORE_DATA_SET_CALCULATION = "BEFORE_DATA_SET_CALCULATION";
    static final String EVENT_AFTER_DATA_SET_CALCULATION = "AFTER_DATA_SET_CALCULATION";

    /**
     * Transient, so these fields are left out when the event is serialized and read as null after
     * deserialization.
     */
    private transient DataSetDefinition dataSet;
    private transient Object sample;
    private transient Object sampleValue;

    ParameterSimulationEvent(Object source, String eventName) {
        super(source, eventName);
    }

    static ParameterSimulationEvent newEvent(Object source, String eventName) {
        return new ParameterSimulationEvent(source, eventName);
    }

    ParameterSimulationEvent withDataSet(DataSetDefinition dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /**
     * Before-sample events pass null as the value; only after-sample events carry the computed
     * result. Returns this so the call can follow newEvent in a chain.
     */
    ParameterSimulationEvent withSampleValue(Object sample, Object sampleValue) {
        this.sample =sample;
        this.sampleValue = sampleValue;
        return this;
    }
}
