/*
 * Single-method contract that writes a configuration file under an export root from a snapshot
 * configuration and returns its path; it can be supplied as a lambda.
 */
package io.oblevik.core.snapshot.job.exp;

import io.oblevik.core.snapshot.configuration.exp.SnapshotConfiguration;

import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;

@FunctionalInterface
public interface SnapshotExportConfigurationCreator {

  Path createConfigurationFileFor(@NotNull Path exportRootPath,
                                         @NotNull SnapshotConfiguration snapshotConfiguration);
}
