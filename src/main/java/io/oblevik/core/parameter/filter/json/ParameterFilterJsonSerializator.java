/*
 * Builds a ParameterFilters holding only a SingleParameterFilter for the given name and level
 * values, then writes it to a string through ObjectReaderWriter.
 */
package io.oblevik.core.parameter.filter.json;

import io.oblevik.core.mp.service.util.ObjectReaderWriter;
import io.oblevik.core.parameter.filter.ParameterFilterSerializator;
import io.oblevik.core.parameter.filter.ParameterFilters;
import io.oblevik.core.parameter.filter.SingleParameterFilter;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ParameterFilterJsonSerializator implements ParameterFilterSerializator {
    private final ObjectReaderWriter objectReaderWriter;

    @Autowired
    public ParameterFilterJsonSerializator(ObjectReaderWriter objectReaderWriter) {
        this.objectReaderWriter = objectReaderWriter;
    }

  @Override
  public String serialize(String parameterName, Collection<LevelValue> levelFilters) {
    ParameterFilters parameterFilter = new ParameterFilters();
    SingleParameterFilter singleParameterFilter = new SingleParameterFilter(parameterName);
    // Each LevelValue is rebuilt through addLevelValue rather than reusing the caller's objects,
    // keeping iteration order. An empty collection gives an empty list, and a null collection
    // throws a NullPointerException.
    levelFilters.forEach(levelValue -> singleParameterFilter.addLevelValue(levelValue.getLevelInfo(), levelValue.getValue()));
    // manyParameters is never set, so it stays null in the object that gets written.
    parameterFilter.setSingleParameter(singleParameterFilter);
    return objectReaderWriter.write(parameterFilter);
  }
}
