/*
 * Runs a domain snapshot export as an ExportJob. It hands the inherited temporary path, element
 * configuration and job stopper, together with the caller's profile code, to
 * SnapshotExportDomainService.process, and returns whatever path that call produces.
 */
package io.oblevik.core.snapshot.job.exp.domain;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.exp.ExportJob;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

public class DomainExportJob extends ExportJob {

    private final SnapshotExportDomainService domainService;
    /**
     * Profile the export runs under, passed down to the definition export; it is separate from the
     * profiles chosen for export.
     */
    private final String currentProfileCode;

    public DomainExportJob(SnapshotExportDomainService domainService,
                           ElementConfiguration elementConfiguration,
                           Path tmpPath,
                           SecurityContext securityContext,
                           String currentProfileCode,
                           JobStopper jobStopper) {
        super(elementConfiguration, tmpPath, securityContext, jobStopper);
        this.domainService = domainService;
        this.currentProfileCode = currentProfileCode;
    }

    @Override
    public Path export() {
        // Any failure inside process surfaces here as the service's own unchecked exception.
        return domainService.process(tmpPath, elementConfiguration, currentProfileCode, jobStopper);
    }

}
