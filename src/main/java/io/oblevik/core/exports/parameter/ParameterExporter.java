/*
 * Contract for writing one parameter to an output stream: init supplies the parameter and the
 * stream, and separate methods add the configuration, mark, header and entries, and finish.
 */
package io.oblevik.core.exports.parameter;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.mp.api.dto.ParameterDto;

import java.io.OutputStream;
import java.util.List;

public interface ParameterExporter {

    void init(ParameterDto parameter, OutputStream os);

    void finish();

    void addConfiguration();

    void addMark();

    void addHeader();

    void addParameterEntries(List<ParameterEntry> parameterEntries);

}
