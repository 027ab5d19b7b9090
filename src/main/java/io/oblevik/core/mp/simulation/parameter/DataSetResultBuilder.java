/*
 * Listener that collects the simulator's events into a list of per-data-set results. A start event
 * creates the list, and a before-data-set event opens a result named after the data set. Each
 * after-sample event records its sample and value into that result, and an after-data-set event
 * appends the result to the list and clears it.
 */
package io.oblevik.core.mp.simulation.parameter;

import io.oblevik.runtime.mp.simulation.event.SimulationEvent;
import io.oblevik.runtime.mp.simulation.event.SimulationListener;

import java.util.ArrayList;
import java.util.List;

public class DataSetResultBuilder implements SimulationListener {

    private List<DataSetResult> result;
    private DataSetResult currentDataSetResult;

    @Override
    public void onEvent(SimulationEvent event) {

        String operationName = event.getEventName();
        // The cast runs before the switch, so any other SimulationEvent subtype throws
        // ClassCastException even when its name would be ignored.
        ParameterSimulationEvent parameterEvent = (ParameterSimulationEvent) event;

        switch (operationName) {

        case ParameterSimulationEvent.EVENT_SIMULATION_STARTED:
            result = new ArrayList<>();
            break;
        case ParameterSimulationEvent.EVENT_BEFORE_DATA_SET_CALCULATION:
            currentDataSetResult = new DataSetResult();
            currentDataSetResult.setName(parameterEvent.getDataSet().getDataSetName());
            break;
        case ParameterSimulationEvent.EVENT_AFTER_DATA_SET_CALCULATION:
            // Relies on the start event having created the list and on a before-data-set event
            // having opened the current result; clearing it afterwards means sample events are
            // only accepted between those two data-set events.
            result.add(currentDataSetResult);
            currentDataSetResult = null;
            break;
        case ParameterSimulationEvent.EVENT_AFTER_SAMPLE_CALCULATION:
            currentDataSetResult.put(parameterEvent.getSample(), parameterEvent.getSampleValue());
            break;
        default:
            break;
        }
    }

    /**
     * Null until a start event arrives; after that it is the same list instance, filled in place
     * as each data set completes.
     */
    public List<DataSetResult> getSimulationResult() {
        return result;
    }

}
