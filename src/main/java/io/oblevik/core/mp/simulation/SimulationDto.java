/*
 * Mutable holder for one simulation request: a name, data set definitions, sample settings and a
 * list of sandbox arguments that starts empty and grows only through addParameter.
 */
package io.oblevik.core.mp.simulation;

import io.oblevik.core.mp.simulation.parameter.DataSetDefinition;
import io.oblevik.core.mp.simulation.parameter.SamplesDefinition;
import io.oblevik.core.mp.test.arguments.SandboxArgument;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SimulationDto {
    private String simulationName;
    private List<DataSetDefinition> dataSets;
    private List<SandboxArgument> parameters = new ArrayList<>();
    private SamplesDefinition samples;

    /**
     * Appends a new argument built from the three strings; duplicates are kept, so the same code
     * added twice gives two entries.
     */
    public void addParameter(String code, String type, String value) {
        SandboxArgument newParameter = new SandboxArgument(code, type, value);
        parameters.add(newParameter);
    }
}
