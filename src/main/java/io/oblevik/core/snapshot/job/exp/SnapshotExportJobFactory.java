/*
 * Spring service that maps each SnapshotElement to the concrete ExportJob that exports it. Each
 * job gets the matching injected export service together with the shared configuration, temp path
 * and security context. CONTEXT is rejected because profile export covers it. Only the domain job
 * receives the current profile code, and only the domain, function, flow and param jobs receive
 * the caller's JobStopper; the other four are built without it.
 */
package io.oblevik.core.snapshot.job.exp;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.exp.domain.DomainExportJob;
import io.oblevik.core.snapshot.job.exp.domain.SnapshotExportDomainService;
import io.oblevik.core.snapshot.job.exp.flow.FlowExportJob;
import io.oblevik.core.snapshot.job.exp.flow.SnapshotExportFlowService;
import io.oblevik.core.snapshot.job.exp.function.FunctionExportJob;
import io.oblevik.core.snapshot.job.exp.function.SnapshotExportFunctionService;
import io.oblevik.core.snapshot.job.exp.parameter.ParamExportJob;
import io.oblevik.core.snapshot.job.exp.parameter.SnapshotExportParamService;
import io.oblevik.core.snapshot.job.exp.profile.ProfileExportJob;
import io.oblevik.core.snapshot.job.exp.profile.SnapshotExportProfileService;
import io.oblevik.core.snapshot.job.exp.tag.SnapshotExportTagService;
import io.oblevik.core.snapshot.job.exp.tag.TagExportJob;
import io.oblevik.core.snapshot.job.exp.test.SnapshotExportTestService;
import io.oblevik.core.snapshot.job.exp.test.TestExportJob;
import io.oblevik.core.snapshot.job.exp.testpackage.SnapshotExportTestPackageService;
import io.oblevik.core.snapshot.job.exp.testpackage.TestPackageExportJob;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

@Service
public class SnapshotExportJobFactory {

    /**
     * One export service per element kind, injected by field; each is passed only to the job of
     * the same kind.
     */
    @Autowired
    private SnapshotExportDomainService domainService;
    @Autowired
    private SnapshotExportFunctionService functionService;
    @Autowired
    private SnapshotExportFlowService flowService;
    @Autowired
    private SnapshotExportParamService paramService;
    @Autowired
    private SnapshotExportProfileService profileService;
    @Autowired
    private SnapshotExportTagService tagService;
    @Autowired
    private SnapshotExportTestService testService;
    @Autowired
    private SnapshotExportTestPackageService testPackageService;


    /**
     * Returns a new job for the caller to submit or call. element selects the job class and
     * service; currentProfileCode is used only for DOMAIN, and jobStopper only for DOMAIN,
     * FUNCTION, FLOW and PARAM.
     */
    public ExportJob getExportJob(SnapshotElement element,
                                  ElementConfiguration elementConfiguration, Path tmpPath,
                                  SecurityContext securityContext, String currentProfileCode,
                                  JobStopper jobStopper) {
        // A switch expression over an enum must be exhaustive, so adding a SnapshotElement
        // constant without a case here breaks compilation of this method.
        return switch (element) {
            // CONTEXT has no job of its own; a request for one is a caller error, reported as
            // IllegalStateException naming PROFILE as its owner.
            case CONTEXT -> throw new IllegalStateException(element + " is managed by " + SnapshotElement.PROFILE);
            case DOMAIN -> new DomainExportJob(domainService, elementConfiguration, tmpPath, securityContext, currentProfileCode, jobStopper);
            case FUNCTION -> new FunctionExportJob(functionService, elementConfiguration, tmpPath, securityContext, jobStopper);
            case FLOW -> new FlowExportJob(flowService, elementConfiguration, tmpPath, securityContext, jobStopper);
            case PARAM -> new ParamExportJob(paramService, elementConfiguration, tmpPath, securityContext, jobStopper);
            case PROFILE -> new ProfileExportJob(profileService, elementConfiguration, tmpPath, securityContext);
            case TAG -> new TagExportJob(tagService, elementConfiguration, tmpPath, securityContext);
            case TEST -> new TestExportJob(testService, elementConfiguration, tmpPath, securityContext);
            case TEST_PACKAGE -> new TestPackageExportJob(testPackageService, elementConfiguration, tmpPath, securityContext);
        };
    }

}
