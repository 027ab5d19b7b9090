/*
 * Contract for writing one adapted parameter's snapshot files beneath a given directory.
 */
package io.oblevik.core.snapshot.job.exp.parameter;

import io.oblevik.core.snapshot.model.ParameterDtoAdapter;

import java.io.IOException;
import java.nio.file.Path;

@FunctionalInterface
public interface ParamWriter {
    void write(Path path, ParameterDtoAdapter paramAdapter) throws IOException;
}
