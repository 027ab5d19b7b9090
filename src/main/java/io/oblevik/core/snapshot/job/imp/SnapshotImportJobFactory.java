/*
 * Creates a new ImportJob for each requested snapshot element type. Each job gets the service its
 * type needs, its root directory and the caller's security context. Tag, domain, test and test
 * package jobs also receive the element's ElementConfiguration. Param, function and flow jobs
 * instead receive the current profile code. The profile job gets neither the configuration nor the
 * profile code.
 */
package io.oblevik.core.snapshot.job.imp;

import io.oblevik.core.mp.service.DictionaryService;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.imp.parfun.flow.FlowImportJob;
import io.oblevik.core.snapshot.job.imp.parfun.function.FunctionImportJob;
import io.oblevik.core.snapshot.job.imp.parfun.function.SnapshotImportFunctionService;
import io.oblevik.core.snapshot.job.imp.parfun.parameter.ParameterImportJob;
import io.oblevik.core.snapshot.job.imp.parfun.parameter.SnapshotImportParamService;
import io.oblevik.core.snapshot.job.imp.profile.ProfileImportJob;
import io.oblevik.core.snapshot.job.imp.profile.SnapshotImportProfileService;
import io.oblevik.core.snapshot.job.imp.tag.SnapshotImportTagService;
import io.oblevik.core.snapshot.job.imp.tag.TagImportJob;
import io.oblevik.core.snapshot.job.imp.test.SnapshotImportTestService;
import io.oblevik.core.snapshot.job.imp.test.TestImportJob;
import io.oblevik.core.snapshot.job.imp.testpackage.SnapshotImportTestPackageService;
import io.oblevik.core.snapshot.job.imp.testpackage.TestPackageImportJob;
import io.oblevik.core.threadpool.OblevikThreadPool;

import java.nio.file.Path;

import lombok.AllArgsConstructor;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class SnapshotImportJobFactory {

    private final SnapshotImportTagService tagService;
    private final SnapshotImportProfileService profileService;
    private final SnapshotImportParamService paramService;
    private final SnapshotImportFunctionService functionService;
    /**
     * Package-private interface; SnapshotImportDomainServiceImpl in this package implements it.
     */
    private final SnapshotImportDomainService domainService;
    private final SnapshotImportTestService testService;
    private final SnapshotImportTestPackageService testPackageService;
    private final DictionaryService dictionaryService;
    /**
     * Only the param job uses the thread pool and the dictionary service.
     */
    private final OblevikThreadPool threadPool;

    /**
     * rootDirectory alone picks the job class; for example, PARAM ignores elementConfiguration but
     * passes currentProfileCode, the dictionary service and the thread pool to ParameterImportJob.
     */
    public ImportJob getImportJob(SnapshotElement rootDirectory, ElementConfiguration elementConfiguration, Path rootJobDirectoryPath, SecurityContext securityContext, String currentProfileCode) {
        ImportJob job;
        switch (rootDirectory) {
            case PROFILE:
                job = new ProfileImportJob(profileService, rootJobDirectoryPath, securityContext);
                break;
            case TAG:
                job = new TagImportJob(tagService, elementConfiguration, rootJobDirectoryPath, securityContext);
                break;
            case DOMAIN:
                job = new DomainImportJob(domainService, elementConfiguration, rootJobDirectoryPath, securityContext);
                break;
            case PARAM:
                job = new ParameterImportJob(paramService, rootJobDirectoryPath, securityContext, currentProfileCode, dictionaryService, threadPool);
                break;
            case FUNCTION:
                job = new FunctionImportJob(functionService, rootJobDirectoryPath, securityContext, currentProfileCode);
                break;
            case FLOW:
                // Flow jobs reuse the function service instead of having a dedicated one.
                job = new FlowImportJob(functionService, rootJobDirectoryPath, securityContext, currentProfileCode);
                break;
            case TEST:
                job = new TestImportJob(testService, elementConfiguration, rootJobDirectoryPath, securityContext);
                break;
            case TEST_PACKAGE:
                job = new TestPackageImportJob(testPackageService, elementConfiguration, rootJobDirectoryPath, securityContext);
                break;
            // Any element value not handled above fails at once with an IllegalStateException
            // whose message names that element.
            default:
                throw new IllegalStateException(rootDirectory + " job not implemented");
        }
        return job;
    }
}
