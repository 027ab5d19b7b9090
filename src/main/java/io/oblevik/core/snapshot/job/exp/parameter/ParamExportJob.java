/*
 * Adapts parameter export to the ExportJob contract. The superclass keeps the configuration,
 * temporary path, security context and stopper. export() hands the temporary path, configuration
 * and stopper to the injected service and returns whatever path that service gives back.
 */
package io.oblevik.core.snapshot.job.exp.parameter;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.exp.ExportJob;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

public class ParamExportJob extends ExportJob {

	private SnapshotExportParamService paramService;
	
	public ParamExportJob(SnapshotExportParamService paramService, ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext securityContext, JobStopper jobStopper) {
		super(elementConfiguration, tmpPath, securityContext, jobStopper);
		this.paramService = paramService;
	}

	@Override
	public Path export() {
		return paramService.process(tmpPath, elementConfiguration, jobStopper);
	}

}
