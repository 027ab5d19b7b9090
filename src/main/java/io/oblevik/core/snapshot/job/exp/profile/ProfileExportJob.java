/*
 * Runs the profile export. The base ExportJob keeps the configuration, the temporary directory and
 * the security context, and export() hands the first two to the profile service.
 */
package io.oblevik.core.snapshot.job.exp.profile;

import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.exp.ExportJob;
import org.springframework.security.core.context.SecurityContext;

import java.nio.file.Path;

/**
 * Export job of the PROFILE element; everything is delegated to the service.
 */
public class ProfileExportJob extends ExportJob {

    private final SnapshotExportProfileService service;

    public ProfileExportJob(SnapshotExportProfileService service, ElementConfiguration elementConfiguration, Path tmpPath,
                            SecurityContext securityContext) {
        super(elementConfiguration, tmpPath, securityContext);
        this.service = service;
    }

    @Override
    public Path export() {
        // Passes the service's result through, so null means no profile was written.
        return service.process(tmpPath, elementConfiguration);
    }
}
