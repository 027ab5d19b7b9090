/*
 * Implements the profile import contract mostly by delegating to the profile and region import
 * facades. importContext builds a new ContextImportStep with the sandbox importer and a file
 * system helper on each call. importProfileConfiguration parses the JSON file itself before
 * calling the facade, and passes a fixed true where importProfile passes the result of
 * FilterUtils.isOverrideImport.
 */
package io.oblevik.core.snapshot.job.imp.profile;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.profile.ContextImportResult;
import io.oblevik.core.imports.profile.ProfileConfigurationImportResult;
import io.oblevik.core.imports.profile.ProfileImportFacade;
import io.oblevik.core.imports.profile.ProfileImportResult;
import io.oblevik.core.imports.profile.region.RegionImportFacade;
import io.oblevik.core.imports.profile.region.RegionImportResult;
import io.oblevik.core.imports.profile.region.RegionVersionImportResult;
import io.oblevik.core.imports.profile.region.VersionScheduleImportResult;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.core.mp.service.sxtd.importer.SandboxImporter;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.FilterUtils;
import io.oblevik.core.snapshot.model.ProfileConfigurationModel;
import io.oblevik.core.snapshot.util.JsonFileUtil;
import io.oblevik.runtime.helper.snapshot.FileSystemSnapshotHelper;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import java.nio.file.Path;
import java.util.List;

/**
 * Profile import of a snapshot: the profile, its context definition and configuration, regions,
 * versions and schedules. A profile's configuration file is overridden like the profile itself.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SnapshotImportProfileServiceImpl implements SnapshotImportProfileService {

    private final ProfileImportFacade profileImportFacade;
    private final RegionImportFacade regionImportFacade;
    private final SandboxImporter sandboxImporter;

    @Override
    public ProfileImportResult importProfile(String profileCode, String description, ElementConfiguration configuration) {
        // The override decision for an existing profile is derived from the element configuration,
        // not passed in by the caller.
        return profileImportFacade.importProfile(profileCode, description, FilterUtils.isOverrideImport(configuration));
    }

    @Override
    public ContextImportResult importContext(Path contextFile, String profileCode) {
        // A new step is built on each call, so no step instance is shared between profiles.
        return new ContextImportStep(sandboxImporter, new FileSystemSnapshotHelper()).save(contextFile, profileCode);
    }

    @Override
    public ProfileConfigurationImportResult importProfileConfiguration(Path configFile, String profileCode) {
        try {
            // An empty Optional from the reader becomes a null model, which is still passed on to
            // the facade.
            ProfileConfigurationModel model = JsonFileUtil.readFile(ProfileConfigurationModel.class, configFile).orElse(null);
            return profileImportFacade.importProfileConfiguration(profileCode, model, true);
        } catch (Exception e) {
            log.error("could not import the configuration of profile {}", profileCode, e);
            return new ProfileConfigurationImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
        }
    }

    @Override
    public RegionImportResult importRegion(RegionIdentifier regionIdentifier) {
        // Region, version and schedule imports pass straight through to the region facade without
        // changes.
        return regionImportFacade.importRegion(regionIdentifier);
    }

    @Override
    public RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionVersionIdentifier) {
        return regionImportFacade.importRegionVersion(regionVersionIdentifier);
    }

    @Override
    public List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> schedule) {
        return regionImportFacade.importSchedule(regionIdentifier, schedule);
    }
}
