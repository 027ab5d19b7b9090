package io.oblevik.core.snapshot.job.exp.profile;

import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.nio.file.Path;

@FunctionalInterface
public interface SnapshotExportProfileService {

    /**
     * Returns the PROFILE root directory, or null when nothing was exported.
     */
    Path process(Path rootPath, ElementConfiguration elementConfiguration);
}
