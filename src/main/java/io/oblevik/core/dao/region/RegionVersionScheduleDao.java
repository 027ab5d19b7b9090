/*
 * Reads the dated activation schedule of region versions, per region or as the earliest and latest
 * validFrom dates.
 */
package io.oblevik.core.dao.region;

import io.oblevik.core.domain.region.RegionVersionSchedule;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface RegionVersionScheduleDao extends CrudRepository<RegionVersionSchedule, Integer> {

	/**
	 * Latest validFrom first; the fetch join brings each version along, archived ones included.
	 */
	@Query("select rvs from RegionVersionSchedule rvs join fetch rvs.regionVersion rv where rv.region.id=:regionId order by rvs.validFrom desc")
	List<RegionVersionSchedule> getScheduleByRegion(@Param("regionId") int regionId);

	/**
	 * Same ordering across several regions, so rows of different regions interleave by date.
	 */
	@Query("select rvs from RegionVersionSchedule  rvs join fetch rvs.regionVersion rv where rv.region.id in (:regionsIds) order by rvs.validFrom desc")
	List<RegionVersionSchedule> getSchedulesByRegions(@Param("regionsIds") final Set<Integer> regionsIds);

	/**
	 * Null when the version has no schedule rows.
	 */
	@Query("select min(validFrom) from RegionVersionSchedule where regionVersion.id=:versionId")
	Date findMinValidDateFor(@Param("versionId") Integer versionId);

	/**
	 * Only live versions count; returns null when the region has no scheduled live version.
	 */
	@Query("select max(rvs.validFrom) from RegionVersionSchedule rvs join rvs.regionVersion rv  join rv.region r " +
			"where rv.region.profile.code=:profile  and rv.region.code=:regionCode  and rv.archive=false")
	Date findMaxValidFrom(@Param("profile") String profile,
						  @Param("regionCode") String regionCode);
}
