package io.oblevik.core.snapshot.job.exp.tag;

import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.nio.file.Path;

@FunctionalInterface
public interface SnapshotExportTagService {

    /**
     * Returns the TAG root directory, or null when nothing was exported.
     */
    Path process(Path rootPath, ElementConfiguration elementConfiguration);
}
