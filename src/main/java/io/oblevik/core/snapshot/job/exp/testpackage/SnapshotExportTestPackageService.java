package io.oblevik.core.snapshot.job.exp.testpackage;

import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.nio.file.Path;

@FunctionalInterface
public interface SnapshotExportTestPackageService {

    /**
     * Returns the TEST_PACKAGE root directory, or null when nothing was exported.
     */
    Path process(Path rootPath, ElementConfiguration elementConfiguration);
}
