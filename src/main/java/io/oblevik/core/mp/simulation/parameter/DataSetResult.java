/*
 * Named result of one data set, mapping each sample to the value computed for it; the
 * LinkedHashMap keeps insertion order, so arguments and values come back in the order samples were
 * recorded.
 */
package io.oblevik.core.mp.simulation.parameter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataSetResult {

    private String dataSetName;
    private Map<Object, Object> values = new LinkedHashMap<>();

    public Object getValue(Object argument) {
        return values.get(argument);
    }

    public Set<Object> getArguments() {
        return values.keySet();
    }

    public Collection<Object> getValues() {
        return values.values();
    }

    /**
     * Returns the backing map itself, so changes made through it alter this result.
     */
    public Map<Object, Object> getValuesMap() {
        return values;
    }

    public int size() {
        return values.size();
    }

    public String getName() {
        return dataSetName;
    }

    public void setName(String name) {
        this.dataSetName = name;
    }

    /**
     * Package-private so that only classes in this package fill the map; putting an existing
     * sample again replaces its value, returns the old one and keeps its position.
     */
    Object put(Object argument, Object value) {
        return values.put(argument, value);
    }
}
