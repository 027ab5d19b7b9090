/*
 * Export job for standard functions. It holds the configuration, temporary directory, security
 * context and stopper passed to its ExportJob parent. export passes the temporary directory,
 * configuration and stopper to the function export service and returns that service's path.
 */
package io.oblevik.core.snapshot.job.exp.function;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.exp.ExportJob;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

public class FunctionExportJob extends ExportJob {

    private final SnapshotExportFunctionService functionService;

    public FunctionExportJob(SnapshotExportFunctionService functionService,
                             ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext sc, JobStopper jobStopper) {
        super(elementConfiguration, tmpPath, sc, jobStopper);
        this.functionService = functionService;
    }

    @Override
    public Path export() {
        return functionService.process(tmpPath, elementConfiguration, jobStopper);
    }

}
