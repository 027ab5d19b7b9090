package io.oblevik.core.imports.profile.region;

import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.List;

/**
 * Imports regions, region versions and version schedules. Each call reports its outcome as a
 * result object with OK, SKIP, WARNING or ERROR status.
 */
public interface RegionImportFacade {

    /**
     * Imports region identified by regionIdentifier parameter
     * @param regionIdentifier - Region identifier
     * @return import result
     */
    RegionImportResult importRegion(RegionIdentifier regionIdentifier);

    /**
     * Same as passing active = true.
     */
    RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionVersionIdentifier);

    RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionVersionIdentifier, boolean active);

    /**
     * Imports a new version schedule in the given region
     * @param regionIdentifier - Region identifier
     * @param regionVersionScheduleDto - Schedule information
     * @return import result
     */
    VersionScheduleImportResult importSchedule(RegionIdentifier regionIdentifier, RegionVersionScheduleDto regionVersionScheduleDto);
    /**
     * The findScheduleById flag is handed to the service save. The overload without it uses true.
     */
    VersionScheduleImportResult importSchedule(RegionIdentifier regionIdentifier, RegionVersionScheduleDto regionVersionScheduleDto, boolean findScheduleById);

    /**
     * Replaces the region's whole schedule when the given list differs from the stored one.
     */
    List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> regionVersionScheduleDtos);
    List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> regionVersionScheduleDtos, boolean findScheduleById);
    
}
