/*
 * Input for the parameter simulator: the data sets to run, how samples are generated, and the
 * context that the simulator resets, fills and passes to each calculation.
 */
package io.oblevik.core.mp.simulation.parameter;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.oblevik.runtime.engine.core.context.ParamContext;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ParameterSimulationParameters {

    private List<DataSetDefinition> dataSets = new ArrayList<>();
    @Setter
    private SamplesDefinition samples;
    @JsonIgnore
    @Setter
    private ParamContext paramContext;

    /**
     * Appends to the existing list rather than replacing it, so two calls run both lists' data
     * sets in order.
     */
    public void addDataSetConfigurations(List<DataSetDefinition> dataSets) {
        this.dataSets.addAll(dataSets);
    }
}
