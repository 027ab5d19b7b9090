/*
 * Reads one element source file into a function reading result.
 */
package io.oblevik.core.snapshot.job.imp.parfun.function;

import java.nio.file.Path;

public interface ElementFileReader {
    FunctionReadingResult readFlow(String functionCode, Path sourcePath, String extension);
}
