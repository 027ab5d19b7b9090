package io.oblevik.core.mp.simulation.parameter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One data set of a simulation: the element computed for every sample ("parameter" or "function"
 * with its code), the context values set before the data set runs, and the label of its results.
 */
@Getter
@Setter
@ToString
public class DataSetDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private Map<String, Object> overwrittenParameters = new LinkedHashMap<>();
    private String dataSetName;
}
