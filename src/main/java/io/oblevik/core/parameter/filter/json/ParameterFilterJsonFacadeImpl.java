/*
 * Spring service implementing the facade by forwarding each call unchanged to an injected
 * deserializer or serializer, so callers need only one dependency for both directions.
 */
package io.oblevik.core.parameter.filter.json;

import io.oblevik.core.parameter.filter.ParameterFilterDeserializator;
import io.oblevik.core.parameter.filter.ParameterFilterFacade;
import io.oblevik.core.parameter.filter.ParameterFilterSerializator;
import io.oblevik.core.parameter.filter.ParameterFilters;

import java.util.Collection;

import org.springframework.stereotype.Service;

@Service
public class ParameterFilterJsonFacadeImpl implements ParameterFilterFacade {

    private final ParameterFilterDeserializator filterDeserializator;
    private final ParameterFilterSerializator filterSerializator;

    /**
     * Spring supplies both collaborators through this constructor; in this package the matching
     * components are ParameterFilterJsonDeserializator and ParameterFilterJsonSerializator. This
     * class adds no conversion logic of its own, so any change in format belongs in those
     * components.
     */
    public ParameterFilterJsonFacadeImpl(ParameterFilterDeserializator filterDeserializator, ParameterFilterSerializator filterSerializator) {
        this.filterDeserializator = filterDeserializator;
        this.filterSerializator = filterSerializator;
    }

    @Override
    public ParameterFilters deserialize(String value) {
        return filterDeserializator.deserialize(value);
    }

    @Override
    public String serialize(String parameterName, Collection<LevelValue> levelFilters) {
        return filterSerializator.serialize(parameterName, levelFilters);
    }
}
