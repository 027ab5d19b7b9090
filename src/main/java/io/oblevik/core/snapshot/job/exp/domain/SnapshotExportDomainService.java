/*
 * Single-method contract that exports domain snapshot data under a root path and returns the
 * resulting directory; DomainExportJob calls it.
 */
package io.oblevik.core.snapshot.job.exp.domain;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.nio.file.Path;

@FunctionalInterface
public interface SnapshotExportDomainService {

    Path process(Path rootPath, ElementConfiguration elementConfiguration, String currentProfileCode, JobStopper jobStopper);

}
