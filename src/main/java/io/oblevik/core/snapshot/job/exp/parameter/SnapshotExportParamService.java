/*
 * Contract for exporting the parameters selected by a configuration beneath a root path, returning
 * the path of the exported output.
 */
package io.oblevik.core.snapshot.job.exp.parameter;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.nio.file.Path;

@FunctionalInterface
public interface SnapshotExportParamService {
    Path process(Path rootPath, ElementConfiguration elementConfiguration, JobStopper jobStopper);
}
