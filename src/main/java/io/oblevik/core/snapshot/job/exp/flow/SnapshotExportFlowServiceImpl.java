/*
 * Exports flow definitions into a snapshot directory tree. process narrows the configuration to
 * flow-type functions, loads the matching DTOs and buckets them by profile, region and region
 * version. A visitor then lays out each profile's flows under the profiles directory, and
 * FunctionBodyWriter writes each flow without a profile as its own file under the global
 * directory. The JobStopper is checked before each stage and before each item, and a stop ends the
 * work early without an error.
 */
package io.oblevik.core.snapshot.job.exp.flow;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.service.parameterization.ParameterizationService;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.HasTypeFunctionFilter;
import io.oblevik.core.snapshot.job.exp.ExportParameterizationDataProvider;
import io.oblevik.core.snapshot.job.exp.ExportSnapshotException;
import io.oblevik.core.snapshot.job.exp.RegionVersionKey;
import io.oblevik.core.snapshot.job.exp.function.FunctionBodyWriter;
import io.oblevik.core.snapshot.job.exp.profile.SnapshotProfileModelService;
import io.oblevik.core.snapshot.model.FunctionModel;
import io.oblevik.core.snapshot.model.FunctionModelFactory;
import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.visitor.FunctionProfilePathCallback;
import io.oblevik.core.snapshot.model.visitor.ProfilePathCreationVisitor;
import io.oblevik.core.snapshot.model.visitor.ProfileVisitor;
import io.oblevik.core.snapshot.model.visitor.RelativeProfilePathCreationStrategy;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import io.oblevik.runtime.function.FunctionType;

import jakarta.transaction.Transactional;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SnapshotExportFlowServiceImpl implements SnapshotExportFlowService {

    private final ParameterizationService<FunctionDto> functionService;
    private final SnapshotProfileModelService snapshotModelService;

    public SnapshotExportFlowServiceImpl(ParameterizationService<FunctionDto> functionService, SnapshotProfileModelService snapshotModelService) {
        this.functionService = functionService;
        this.snapshotModelService = snapshotModelService;
    }

    @Override
    @Transactional
    public Path process(Path rootPath, ElementConfiguration elementConfiguration, JobStopper jobStopper) {
        // The filter is added to the caller's configuration object, so the restriction stays on it
        // after this call. The profile lookup below receives this same object.
        elementConfiguration.addConfigurationItem(new HasTypeFunctionFilter(Collections.singleton(FunctionType.FLOW.code())));
        Stream<FunctionDto> flows = ExportParameterizationDataProvider.getData(functionService, elementConfiguration);
        // Grouping consumes the whole stream here, inside the transactional method, before any
        // directory is created. Each flow lands in exactly one bucket, and ArrayListMultimap keeps
        // duplicates and their encounter order.
        Multimap<RegionVersionKey, FlowDtoAdapter> groupedFlows = groupByRegionVersion(flows);

        // Returns null instead of a path when no flow matched or the job was already stopped; no
        // directory is created in either case.
        if (groupedFlows.isEmpty() || jobStopper.isStopped()) {
            return null;
        }

        try {
            Path flowsPath = PathUtils.createPath(rootPath, SnapshotElement.FLOW.getRootDirectory());
            createProfileFlows(flowsPath, groupedFlows, elementConfiguration, jobStopper);
            // Guava's get returns an empty collection for an absent key, so a run with only
            // profile flows reaches createGlobalFlows with an empty list and writes nothing there.
            createGlobalFlows(flowsPath, groupedFlows.get(RegionVersionKey.GLOBAL), jobStopper);
            // This path is still returned when a stop cut the profile or global stage short, so
            // the directory may be only partly filled.
            return flowsPath;
        } catch (IOException e) {
            log.error("Error exporting flow snapshot", e);
            throw new ExportSnapshotException("Error exporting flow snapshot", e);
        }
    }

    private Multimap<RegionVersionKey, FlowDtoAdapter> groupByRegionVersion(Stream<FunctionDto> flows) {
        Multimap<RegionVersionKey, FlowDtoAdapter> result = ArrayListMultimap.create();
        flows.forEach(flow -> result.put(getRegionVersionKey(flow), new FlowDtoAdapter(flow)));
        return result;
    }

    /**
     * Keys are chosen as follows. A missing profile code gives GLOBAL, whatever the region. A
     * profile with no region code gives a profile-only key. Otherwise the key is profile, region
     * code and version number together. For example, profile P with region R in versions 1 and 2
     * produces two separate buckets.
     */
    private RegionVersionKey getRegionVersionKey(FunctionDto flow) {
        String profileCode = flow.getProfileCode();
        if (profileCode == null) {
            return RegionVersionKey.GLOBAL;
        }
        if (flow.getRegionCode() == null) {
            return RegionVersionKey.profileOnly(profileCode);
        }
        return new RegionVersionKey(profileCode, flow.getRegionCode(), flow.getRegionVersionNumber());
    }

    private void createProfileFlows(Path functionsPath, Multimap<RegionVersionKey, FlowDtoAdapter> functions, ElementConfiguration elementConfiguration, JobStopper jobStopper) throws IOException {
        // When no profiles are returned, the flows grouped under profile keys are not written in
        // this stage. The caller still handles the global ones.
        Set<ProfileModel> profiles = snapshotModelService.getSnapshotProfileModel(false, elementConfiguration);
        if (CollectionUtils.isEmpty(profiles) || jobStopper.isStopped()) {
            return;
        }

        // One visitor serves every profile. Its root is the profiles subdirectory of the flows
        // directory, which is created here before any profile is visited. The callback is given
        // the whole grouped multimap, including the GLOBAL bucket.
        ProfileVisitor visitor = new ProfilePathCreationVisitor(
                PathUtils.createPath(functionsPath, SnapshotPath.PROFILES.getPath()),
                new RelativeProfilePathCreationStrategy(),
                new FunctionProfilePathCallback<>(functions)
        );

        // The stop flag is checked only between profiles, not during one profile's traversal.
        for (ProfileModel profile : profiles) {
            if (jobStopper.isStopped()) {
                return;
            }
            profile.accept(visitor);
        }
    }

    private void createGlobalFlows(Path functionsPath, Collection<FlowDtoAdapter> functions, JobStopper jobStopper) throws IOException {
        if (CollectionUtils.isEmpty(functions) || jobStopper.isStopped()) {
            return;
        }
        // The global directory is created only when at least one global flow exists and the job is
        // still running.
        Path globalFunctionPath = PathUtils.createPath(functionsPath, SnapshotPath.GLOBAL.getPath());
        // One writer, with its escaper and TOML writer, is reused for every flow in the loop.
        FunctionBodyWriter writer = new FunctionBodyWriter();
        for (FlowDtoAdapter function : functions) {
            if (jobStopper.isStopped()) {
                return;
            }
            try {
                FunctionDto functionDto = function.getDto();
                // The adapter's name has the flow prefix removed, and getPath builds the file name
                // from it as well.
                String functionName = function.getName();
                // If creating the file or writing it throws FileAlreadyExistsException, this flow
                // is logged and skipped and the loop continues. Any other IOException propagates
                // to process.
                Path functionPath = PathUtils.createFile(function.getPath(globalFunctionPath));
                FunctionModel functionModel = FunctionModelFactory.create(functionDto);
                writer.write(functionName, functionPath, functionModel);
            } catch (FileAlreadyExistsException e) {
                log.error("Error exporting flow with code '{}' - file already exists. Possible cause: another existing flow with first different code segment differing only by letter case", function.getDto().getCode(), e);
            }
        }
    }

}
