/*
 * Spring service that implements the import facade by passing each call straight to RegionService,
 * and the rights check to AccessByProfileService. It keeps no state beyond those two
 * collaborators, and arguments and return values go through unchanged.
 */
package io.oblevik.core.imports.region;

import io.oblevik.common.security.AccessByProfileService;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.core.mp.service.region.RegionService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class MassRegionImportServiceImpl implements MassRegionImportService {
	private final RegionService regionService;
	private final AccessByProfileService accessService;

	public MassRegionImportServiceImpl(RegionService regionService, AccessByProfileService accessService) {
		this.regionService = regionService;
		this.accessService = accessService;
	}

	@Override
	public boolean hasNoImportAndWriteRights(String profile) {
		log.debug("checking for rights in profile:{}", profile);
		// The write right alone decides the answer; it is negated so that true tells the caller to
		// refuse the import.
		boolean containsRights = accessService.isWriteRight(profile);
		log.debug("contains necessary rights:{}", containsRights);
		return !containsRights;
	}

	@Override
	public int importRegion(RegionDto region, boolean overrideIfExists) {
		// The count comes from RegionService as is; its meaning is set there.
		return regionService.importRegion(region, overrideIfExists);
	}

	@Override
	public Integer importRegionVersion(RegionVersionDto version, boolean overrideIfExists) {
		return regionService.importRegionVersion(version, overrideIfExists);
	}

	@Override
	public void importSchedule(RegionVersionScheduleDto schedule) {
		// Schedules are stored through saveSchedule with no override flag, unlike regions and
		// versions.
		regionService.saveSchedule(schedule);
	}

}
