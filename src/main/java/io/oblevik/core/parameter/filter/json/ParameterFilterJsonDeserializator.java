/*
 * Reads a string into ParameterFilters by handing it to the injected ObjectReaderWriter, as a
 * Spring component implementing ParameterFilterDeserializator.
 */
package io.oblevik.core.parameter.filter.json;

import io.oblevik.core.mp.service.util.ObjectReaderWriter;
import io.oblevik.core.parameter.filter.ParameterFilterDeserializator;
import io.oblevik.core.parameter.filter.ParameterFilters;

import org.springframework.stereotype.Component;

@Component
public class ParameterFilterJsonDeserializator implements ParameterFilterDeserializator {

    private final ObjectReaderWriter objectReaderWriter;

    public ParameterFilterJsonDeserializator(ObjectReaderWriter objectReaderWriter) {
        this.objectReaderWriter = objectReaderWriter;
    }

    @Override
    public ParameterFilters deserialize(String value) {
        // How malformed or null input is handled depends entirely on ObjectReaderWriter.read,
        // since nothing is validated or defaulted here.
        return objectReaderWriter.read(ParameterFilters.class, value);
    }
}
