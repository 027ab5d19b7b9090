package io.oblevik.runtime.core.datasource.snapshot.flow;

import io.oblevik.runtime.core.datasource.snapshot.function.FunctionFileExtractor;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionResult;
import io.oblevik.runtime.core.datasource.snapshot.function.MissingFunctionAttributeException;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads a .flow file: the same attribute comment as a function file, always in block form.
 */
public class FlowFileExtractor extends FunctionFileExtractor {

    @Override
    public FunctionResult readAttributesFromMatcher(Path file) throws IOException, MissingFunctionAttributeException {
        return super.readAttributesFromMatcher(file);
    }
}
