package io.oblevik.core.snapshot.job.exp.test;

import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.nio.file.Path;

@FunctionalInterface
public interface SnapshotExportTestService {

    /**
     * Returns the TEST root directory, or null when nothing was exported.
     */
    Path process(Path rootPath, ElementConfiguration elementConfiguration);
}
