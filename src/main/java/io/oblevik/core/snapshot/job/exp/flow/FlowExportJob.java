/*
 * Export job for flows. It holds the configuration, temporary directory, security context and
 * stopper passed to its ExportJob parent. export hands the temporary directory, configuration and
 * stopper to the flow export service and returns whatever path that service produces.
 */
package io.oblevik.core.snapshot.job.exp.flow;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.exp.ExportJob;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

public class FlowExportJob extends ExportJob {

    private final SnapshotExportFlowService snapshotExportFlowService;

    public FlowExportJob(SnapshotExportFlowService snapshotExportFlowService,
                         ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext sc, JobStopper jobStopper) {
        super(elementConfiguration, tmpPath, sc, jobStopper);
        this.snapshotExportFlowService = snapshotExportFlowService;
    }

    @Override
    public Path export() {
        return snapshotExportFlowService.process(tmpPath, elementConfiguration, jobStopper);
    }

}
