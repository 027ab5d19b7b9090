/*
 * Contract for writing the flows a configuration selects under a root directory and returning the
 * resulting directory path.
 */
package io.oblevik.core.snapshot.job.exp.flow;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.nio.file.Path;

@FunctionalInterface
public interface SnapshotExportFlowService {
    Path process(Path rootPath, ElementConfiguration elementConfiguration, JobStopper jobStopper);
}
