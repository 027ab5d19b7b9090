/*
 * Contract for turning a string into a ParameterFilters object.
 */
package io.oblevik.core.parameter.filter;

public interface ParameterFilterDeserializator {

    ParameterFilters deserialize(String value);
}
