/*
 * Exports standard functions into a snapshot directory tree. process narrows the configuration to
 * the standard function types, loads the matching DTOs and groups them by profile, region and
 * region version, each wrapped in a FunctionDtoAdapter. A visitor places each profile's functions
 * under the profiles directory, and FunctionBodyWriter writes each function without a profile as
 * its own file under the global directory. The JobStopper is checked before each stage and each
 * item, and a stop ends the work quietly. Any IOException other than one file clash aborts the
 * export with ExportSnapshotException.
 */
package io.oblevik.core.snapshot.job.exp.function;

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
import io.oblevik.core.snapshot.job.exp.profile.SnapshotProfileModelService;
import io.oblevik.core.snapshot.model.FunctionDtoAdapter;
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
import java.util.Set;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SnapshotExportFunctionServiceImpl implements SnapshotExportFunctionService {

    private final ParameterizationService<FunctionDto> functionService;
    private final SnapshotProfileModelService snapshotModelService;

    public SnapshotExportFunctionServiceImpl(ParameterizationService<FunctionDto> functionService, SnapshotProfileModelService snapshotModelService) {
        this.functionService = functionService;
        this.snapshotModelService = snapshotModelService;
    }

    @Override
    @Transactional
    public Path process(Path rootPath, ElementConfiguration elementConfiguration, JobStopper jobStopper) {
        // The filter is added to the caller's configuration object, so it remains there
        // afterwards. The same object is later passed to the profile lookup.
        elementConfiguration.addConfigurationItem(new HasTypeFunctionFilter(FunctionType.standardFunctions()));
        Stream<FunctionDto> functions = ExportParameterizationDataProvider.getData(functionService, elementConfiguration);
        // The whole stream is consumed into the multimap here, inside the transactional method,
        // before any file work starts. Duplicates and encounter order are kept within each key.
        Multimap<RegionVersionKey, FunctionDtoAdapter> groupedFunctions = groupByRegionVersion(functions);

        // Returns null, and creates no directory, when nothing matched or the job is already
        // stopped.
        if (groupedFunctions.isEmpty() || jobStopper.isStopped()) {
            return null;
        }

        try {
            Path functionsPath = PathUtils.createPath(rootPath, SnapshotElement.FUNCTION.getRootDirectory());
            createProfileFunctions(functionsPath, groupedFunctions, elementConfiguration, jobStopper);
            // An absent GLOBAL key yields an empty collection from Guava, so createGlobalFunctions
            // then returns without creating the global directory.
            createGlobalFunctions(functionsPath, groupedFunctions.get(RegionVersionKey.GLOBAL), jobStopper);
            // The path is returned even if a stop ended either stage early.
            return functionsPath;
        } catch (IOException e) {
            log.error("Error exporting function snapshot", e);
            throw new ExportSnapshotException("Error exporting function snapshot", e);
        }
    }

    private Multimap<RegionVersionKey, FunctionDtoAdapter> groupByRegionVersion(Stream<FunctionDto> functions) {
        Multimap<RegionVersionKey, FunctionDtoAdapter> result = ArrayListMultimap.create();
        functions.forEach(function -> result.put(getRegionVersionKey(function), new FunctionDtoAdapter(function)));
        return result;
    }

    /**
     * Keys are chosen as follows. No profile code gives GLOBAL. A profile without a region code
     * gives a profile-only key. Otherwise profile, region code and version number form the key.
     * For example, a function under profile P in region R version 2 is kept apart from one in R
     * version 1.
     */
    private RegionVersionKey getRegionVersionKey(FunctionDto function) {
        String profileCode = function.getProfileCode();
        if (profileCode == null) {
            return RegionVersionKey.GLOBAL;
        }
        if (function.getRegionCode() == null) {
            return RegionVersionKey.profileOnly(profileCode);
        }
        return new RegionVersionKey(profileCode, function.getRegionCode(), function.getRegionVersionNumber());
    }

    private void createProfileFunctions(Path functionsPath, Multimap<RegionVersionKey, FunctionDtoAdapter> functions, ElementConfiguration elementConfiguration, JobStopper jobStopper) throws IOException {
        // With no profiles, the functions grouped under profile keys are not written in this
        // stage; global functions are still handled afterwards.
        Set<ProfileModel> profiles = snapshotModelService.getSnapshotProfileModel(false, elementConfiguration);
        if (CollectionUtils.isEmpty(profiles) || jobStopper.isStopped()) {
            return;
        }

        // One visitor is shared by all profiles. Its profiles root directory is created before any
        // visit, and the callback receives the complete grouped multimap.
        ProfileVisitor visitor = new ProfilePathCreationVisitor(
                PathUtils.createPath(functionsPath, SnapshotPath.PROFILES.getPath()),
                new RelativeProfilePathCreationStrategy(),
                new FunctionProfilePathCallback<>(functions)
        );

        // Stops are honoured only between profiles.
        for (ProfileModel profile : profiles) {
            if (jobStopper.isStopped()) {
                return;
            }
            profile.accept(visitor);
        }
    }

    private void createGlobalFunctions(Path functionsPath, Collection<FunctionDtoAdapter> functions, JobStopper jobStopper) throws IOException {
        if (CollectionUtils.isEmpty(functions) || jobStopper.isStopped()) {
            return;
        }
        // Created only when at least one global function exists and the job is still running.
        Path globalFunctionPath = PathUtils.createPath(functionsPath, SnapshotPath.GLOBAL.getPath());
        // One writer instance is reused for every function in this loop.
        FunctionBodyWriter writer = new FunctionBodyWriter();
        for (FunctionDtoAdapter function : functions) {
            if (jobStopper.isStopped()) {
                return;
            }
            try {
                FunctionDto functionDto = function.getDto();
                // The header line uses the DTO's name as stored; the file path comes from the
                // adapter's getPath.
                String functionName = functionDto.getName();
                // A FileAlreadyExistsException from creating or writing this file skips only this
                // function, after logging its code. Any other IOException propagates to process.
                Path functionPath = PathUtils.createFile(function.getPath(globalFunctionPath));
                FunctionModel functionModel = FunctionModelFactory.create(functionDto);
                writer.write(functionName, functionPath, functionModel);
            } catch (FileAlreadyExistsException e) {
                log.error("Error exporting function with code '{}' - file already exists. Possible cause: another existing function with first different code segment differing only by letter case", function.getDto().getCode(), e);
            }
        }
    }

}
