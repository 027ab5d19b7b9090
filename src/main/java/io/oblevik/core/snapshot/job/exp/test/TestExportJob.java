/*
 * Runs the test export. The base ExportJob keeps the configuration, the temporary directory and
 * the security context, and export() hands the first two to the test service.
 */
package io.oblevik.core.snapshot.job.exp.test;

import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.exp.ExportJob;
import org.springframework.security.core.context.SecurityContext;

import java.nio.file.Path;

/**
 * Export job of the TEST element; everything is delegated to the service.
 */
public class TestExportJob extends ExportJob {

    private final SnapshotExportTestService service;

    public TestExportJob(SnapshotExportTestService service, ElementConfiguration elementConfiguration, Path tmpPath,
                            SecurityContext securityContext) {
        super(elementConfiguration, tmpPath, securityContext);
        this.service = service;
    }

    @Override
    public Path export() {
        // Passes the service's result through, so null means no test was written.
        return service.process(tmpPath, elementConfiguration);
    }
}
