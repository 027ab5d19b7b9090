/*
 * Exports the parameters selected by an element configuration into a params directory tree.
 * process loads the eligible parameters sorted by id and marks every parameter after the first one
 * of a shared matrix as a reference to it. It then groups them by profile, region and region
 * version. Profile-bound groups are written by visiting each snapshot profile with a path-creating
 * visitor, and global ones go into a global folder. Both steps feed one shared priorities model,
 * which is written last as JSON. The job stopper is checked between steps and items, so a stopped
 * job can leave a partial tree.
 */
package io.oblevik.core.snapshot.job.exp.parameter;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.service.aimodelsource.AiModelSourceService;
import io.oblevik.core.mp.service.parameterization.ParameterizationService;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.exp.ExportParameterizationDataProvider;
import io.oblevik.core.snapshot.job.exp.ExportSnapshotException;
import io.oblevik.core.snapshot.job.exp.RegionVersionKey;
import io.oblevik.core.snapshot.job.exp.profile.SnapshotProfileModelService;
import io.oblevik.core.snapshot.model.ParamOrFuncPrioritiesModel;
import io.oblevik.core.snapshot.model.ParameterDtoAdapter;
import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.visitor.ParamProfilePathCallback;
import io.oblevik.core.snapshot.model.visitor.ProfilePathCreationVisitor;
import io.oblevik.core.snapshot.model.visitor.ProfileVisitor;
import io.oblevik.core.snapshot.model.visitor.RelativeProfilePathCreationStrategy;
import io.oblevik.core.snapshot.util.JsonFileUtil;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import io.oblevik.runtime.core.datasource.snapshot.parameter.MatrixRef;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.HashedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SnapshotExportParamServiceImpl implements SnapshotExportParamService {

    private final ParameterizationService<ParameterDto> paramService;

    private final SnapshotProfileModelService snapshotModelService;

    private final ParamWriter paramWriter;

    private final AiModelSourceService aiModelSourceService;

    @Autowired
    public SnapshotExportParamServiceImpl(ParameterizationService<ParameterDto> paramService,
                                          AiModelSourceService aiModelSourceService,
                                          SnapshotProfileModelService snapshotModelService,
                                          ParamWriter paramWriter) {
        this.paramService = paramService;
        this.aiModelSourceService = aiModelSourceService;
        this.snapshotModelService = snapshotModelService;
        this.paramWriter = paramWriter;
    }

    @Override
    public Path process(Path rootPath, ElementConfiguration elementConfiguration, JobStopper jobStopper) {
        List<ParameterDtoAdapter> parameters = getParametersEligibleForExport(elementConfiguration);
        final Multimap<RegionVersionKey, ParameterDtoAdapter> groupedParams = groupByRegionVersion(parameters);

        // With nothing to export, or a stop already requested, no directory is created and null is
        // returned.
        if (groupedParams.isEmpty() || jobStopper.isStopped()) {
            return null;
        }

        try {
            final Path paramsPath
                    = PathUtils.createPath(rootPath, SnapshotElement.PARAM.getRootDirectory());
            // The priorities file is created up front but filled only after both export steps have
            // added their entries.
            final Path prioritiesPath
                    = PathUtils.createFile(paramsPath.resolve(SnapshotPath.PRIORITIES.getPath()));
            ParamOrFuncPrioritiesModel prioritiesModel = new ParamOrFuncPrioritiesModel();

            createProfileParams(paramsPath, groupedParams, elementConfiguration,
                    prioritiesModel, jobStopper);
            // Parameters without a profile code were keyed GLOBAL; Multimap.get returns an empty
            // collection when there are none.
            createGlobalParams(paramsPath, groupedParams.get(RegionVersionKey.GLOBAL), prioritiesModel, jobStopper);
            createParamsPriority(prioritiesPath, prioritiesModel);
            return paramsPath;
        } catch (IOException e) {
            log.error("Error exporting param snapshot", e);
            // IOExceptions, including a FileAlreadyExistsException rethrown from
            // createGlobalParams, are wrapped in the unchecked ExportSnapshotException.
            throw new ExportSnapshotException("Error exporting param snapshot", e);
        }
    }

    private List<ParameterDtoAdapter> getParametersEligibleForExport(ElementConfiguration conf) {
        // Sorting by id makes the matrix owner deterministic: the lowest-id parameter for each
        // matrix id owns it.
        List<ParameterDto> parameters = ExportParameterizationDataProvider
                .getData(paramService, conf)
                .sorted(Comparator.comparingInt(Parameterisable::getId)).toList();
        List<ParameterDtoAdapter> result = new ArrayList<>();
        // the first parameter exported for a matrix owns it; later ones only reference it
        var map = new HashedMap<Object, MatrixRef>();
        for (ParameterDto p : parameters) {
            // A null ref means this is the first parameter seen for that matrix id. For example,
            // ids 4 and 9 sharing matrix 12 give 4 a null ref and give 9 a ref built from 4's
            // code, profile, region and version.
            MatrixRef ref = map.get(p.getMatrixId());
            result.add(toAdapter(p, ref));

            if (ref == null) {
                ref = new MatrixRef
                        (p.getCode(), p.getProfileCode(), p.getRegionCode(), p.getRegionVersionNumber());
                map.put(p.getMatrixId(), ref);
            }
        }
        return result;
    }

    private ParameterDtoAdapter toAdapter(ParameterDto parameterDto, MatrixRef matrixRef) {
        ParameterDtoAdapter.ParameterDtoAdapterBuilder builder =
                ParameterDtoAdapter.builder().parameterDto(parameterDto).matrixRef(matrixRef);

        // Only AI model source parameters trigger the extra lookup. An empty result leaves the
        // adapter's AI source unset.
        if (parameterDto.isAiModelSource()) {
            aiModelSourceService.getAiModelSource(parameterDto.getId()).ifPresent(builder::aiModelSourceDto);
        }

        return builder.build();
    }

    private Multimap<RegionVersionKey, ParameterDtoAdapter>
    groupByRegionVersion(List<ParameterDtoAdapter> params) {
        Multimap<RegionVersionKey, ParameterDtoAdapter> result = ArrayListMultimap.create();
        // ArrayListMultimap keeps insertion order, so each group stays in id order.
        params.forEach(param -> result.put(getRegionVersionKey(param.getParameter()), param));
        return result;
    }

    private RegionVersionKey getRegionVersionKey(ParameterDto param) {
        String profileCode = param.getProfileCode();
        // There are three key shapes: no profile means global, a profile without a region means
        // profile-only, and otherwise the key holds the profile, region code and region version
        // number.
        if (profileCode == null) {
            return RegionVersionKey.GLOBAL;
        }

        if (param.getRegionCode() == null) {
            return RegionVersionKey.profileOnly(profileCode);
        }

        return new RegionVersionKey(profileCode, param.getRegionCode(), param.getRegionVersionNumber());
    }

    private void createProfileParams(
            Path paramsPath,
            Multimap<RegionVersionKey, ParameterDtoAdapter> params,
            ElementConfiguration elementConfiguration,
            ParamOrFuncPrioritiesModel prioritiesModel,
            JobStopper jobStopper) throws IOException {

        Set<ProfileModel> profiles =
                snapshotModelService.getSnapshotProfileModel(false, elementConfiguration);

        // With no profiles, profile export is skipped entirely. Parameters grouped under profile
        // keys are then not written by this class.
        if (CollectionUtils.isEmpty(profiles) || jobStopper.isStopped()) {
            return;
        }

        // One visitor is shared across all profiles. It creates profile folders under the profiles
        // directory with a relative path strategy, and passes the writer, the grouped parameters
        // and the priorities model to its callback.
        ProfileVisitor visitor = new ProfilePathCreationVisitor(
                PathUtils.createPath(paramsPath, SnapshotPath.PROFILES.getPath()),
                new RelativeProfilePathCreationStrategy(),
                new ParamProfilePathCallback(paramWriter, params, prioritiesModel));

        // A stop request ends the loop only between profiles; a profile already being visited is
        // not interrupted here.
        for (ProfileModel profile : profiles) {
            if (jobStopper.isStopped()) {
                break;
            }
            profile.accept(visitor);
        }
    }

    private void createGlobalParams(
            Path paramsPath,
            Collection<ParameterDtoAdapter> params,
            ParamOrFuncPrioritiesModel prioritiesModel,
            JobStopper jobStopper
    )
            throws IOException {

        if (CollectionUtils.isEmpty(params) || jobStopper.isStopped()) {
            return;
        }

        final Path globalParamPath = PathUtils.createPath(paramsPath, SnapshotPath.GLOBAL.getPath());
        for (ParameterDtoAdapter param : params) {
            if (jobStopper.isStopped()) {
                break;
            }

            try {
                paramWriter.write(globalParamPath, param);
            } catch (FileAlreadyExistsException e) {
                log.error("Error exporting parameter with code '{}' - file already exists. " +
                        "Possible cause: another existing parameter with code differing only by letter case", param.getParameter().getCode(), e);
                throw e;
            }

            // Only dictionary parameters get a priorities entry, recorded with the global folder
            // as their location.
            if (param.getParameter().isDictionary()) {
                prioritiesModel.add(param, globalParamPath);
            }
        }
    }

    private void createParamsPriority(Path prioritiesPath, ParamOrFuncPrioritiesModel prioritiesModel) throws IOException {
        // Serialises the accumulated model as JSON into the file created in process.
        JsonFileUtil.writeToFile(prioritiesModel, prioritiesPath);
    }
}
