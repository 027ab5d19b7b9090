package io.oblevik.core.snapshot.job.imp.profile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs a step over the entries of a directory and closes the listing afterwards.
 */
public class StepExecutionWrapper {

    public <T> T wrap(Path directory, SnapshotProfileImportChainElement<T> step) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            return step.execute(stream);
        }
    }
}
