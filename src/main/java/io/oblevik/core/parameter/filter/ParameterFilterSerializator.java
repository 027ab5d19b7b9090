/*
 * Contract for encoding one parameter's level values as the string form of ParameterFilters.
 */
package io.oblevik.core.parameter.filter;

import io.oblevik.core.parameter.filter.json.LevelValue;

import java.util.Collection;

public interface ParameterFilterSerializator {

    String serialize(String parameterName, Collection<LevelValue> levelFilters);

}
