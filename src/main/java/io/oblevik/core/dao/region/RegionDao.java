/*
 * Spring Data repository for the regions of a profile, with region views that also carry, per
 * region, the version a given user picked and the version flagged active.
 */
package io.oblevik.core.dao.region;

import io.oblevik.core.domain.region.Region;
import io.oblevik.core.mp.api.dto.region.RegionMyViewDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionCacheDto;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface RegionDao extends CrudRepository<Region, Integer> {

	@Query("from Region where profile.code=:profileCode and archive=false order by code")
	List<Region> findAllRegions(@Param("profileCode") String profileCode);

	@Query("from Region where code=:code and profile.code=:profileCode and archive=false")
	Region findByCode(@Param("code") String code,
					  @Param("profileCode") String profileCode);

	/**
	 * Each scalar subquery must yield at most one row, so one UserRegionVersion per user and
	 * region and one active version per region; either value is null when there is none.
	 */
	@Query("select new io.oblevik.core.mp.api.dto.region.RegionMyViewDto(re.id, re.code, re.description, re.createdDate, re.createdBy," +
			"(select ur.regionVersion.number from UserRegionVersion ur where ur.userName=:userLogin and ur.regionVersion.region=re)," +
			"(select rvs.number from RegionVersion rvs where rvs.active=true and rvs.region=re))  from Region re where re.profile.code=:profileCode and re.archive=false order by re.code")
	List<RegionMyViewDto> findAllRegionsMyView(@Param("userLogin") String userLogin,
											   @Param("profileCode") String profileCode);

	/**
	 * Same subqueries as above, returning version ids instead of numbers.
	 */
	@Query("select new io.oblevik.core.mp.api.dto.region.RegionVersionCacheDto(" +
			"(select ur.regionVersion.id from UserRegionVersion ur where ur.userName=:userLogin and ur.regionVersion.region=re)," +
			"(select rvs.id from RegionVersion rvs where rvs.active=true and rvs.region=re))  from Region re where re.profile.code=:profileCode and re.archive=false order by re.code")
	List<RegionVersionCacheDto> findAllRegionVersionsId(@Param("userLogin") String userLogin, @Param("profileCode") String profileCode);

	/**
	 * Returns null for an archived region even when the version id matches.
	 */
	@Query("select r from Region r join r.regionVersions rv where r.archive=false and rv.id=:versionId")
	Region findByVersion(@Param("versionId") Integer versionId);

	/**
	 * Derived delete: Spring Data loads the matching regions, removes each through the entity
	 * manager and returns them; archived regions are included.
	 */
	List<Region> deleteByCodeAndProfileCode(String code, String profileCode);

	@Modifying
	@Query("update Region set profile.code=null where profile.code=:profileCode")
	void clearProfileCode(@Param("profileCode") String profileCode);
}
