/*
 * Operations the mass region import needs: a per-profile rights check and imports of regions,
 * region versions and schedules. Regions and versions take an override flag; schedules don't.
 */
package io.oblevik.core.imports.region;

import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;

/**
 * Facade for {@link io.oblevik.core.mp.service.region.RegionService}
 */
public interface MassRegionImportService {

	/**
	 * True means the rights are missing, so callers test the refusal case directly.
	 */
	boolean hasNoImportAndWriteRights(String profile);

	int importRegion(RegionDto region, boolean overrideIfExists);

	Integer importRegionVersion(RegionVersionDto version, boolean overrideIfExists);

	void importSchedule(RegionVersionScheduleDto schedule);

}
