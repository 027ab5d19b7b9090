/*
 * Contract for importing the parts of a profile found in a snapshot: the profile itself, its
 * context and configuration files, and its regions, region versions and schedules. Each method
 * returns an import result for the caller to collect. RegionDetailsStep calls importRegion first,
 * then importRegionVersion and importSchedule for the same region, using identifiers filled in
 * from the snapshot files.
 */
package io.oblevik.core.snapshot.job.imp.profile;

import io.oblevik.core.imports.profile.ContextImportResult;
import io.oblevik.core.imports.profile.ProfileConfigurationImportResult;
import io.oblevik.core.imports.profile.ProfileImportResult;
import io.oblevik.core.imports.profile.region.RegionImportResult;
import io.oblevik.core.imports.profile.region.RegionVersionImportResult;
import io.oblevik.core.imports.profile.region.VersionScheduleImportResult;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.nio.file.Path;
import java.util.List;

/**
 * Imports the parts of a profile directory of a snapshot.
 */
public interface SnapshotImportProfileService {

    /**
     * The configuration decides, through the implementation, whether an existing profile is
     * overridden.
     */
    ProfileImportResult importProfile(String profileCode, String description, ElementConfiguration configuration);

    ContextImportResult importContext(Path contextFile, String profileCode);

    ProfileConfigurationImportResult importProfileConfiguration(Path configFile, String profileCode);

    RegionImportResult importRegion(RegionIdentifier regionIdentifier);

    RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionVersionIdentifier);

    List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> schedule);
}
