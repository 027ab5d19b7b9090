/*
 * Entry point for both directions, converting a string into filters and level values into a
 * string.
 */
package io.oblevik.core.parameter.filter;

import io.oblevik.core.parameter.filter.json.LevelValue;

import java.util.Collection;

public interface ParameterFilterFacade {

    ParameterFilters deserialize(String value);

    String serialize(String parameterName, Collection<LevelValue> levelFilters);
}
