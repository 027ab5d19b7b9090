/*
 * Spring Data repository for region versions: lookups by region, profile and number, plus the
 * active flag, descriptions and archiving. The interface is read-only transactional by default,
 * and each @Modifying method declares @Transactional itself to get a writable transaction.
 * Switching the active version is resetSystemActive for the region followed by setSystemActive for
 * the chosen id; UserRegionVersionDAO.deleteActiveSystem reads the active flag, so it comes before
 * the reset.
 */
package io.oblevik.core.dao.region;

import io.oblevik.core.domain.region.Region;
import io.oblevik.core.domain.region.RegionVersion;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface RegionVersionDao extends CrudRepository<RegionVersion, Integer> {

	/**
	 * The fetch join loads the region in the same query, so it can be read after the transaction
	 * ends; archived versions are returned too.
	 */
	@Query("from RegionVersion rv join fetch rv.region where rv.id=:id")
	Optional<RegionVersion> findByIdEager(@Param("id") Integer id);

	/**
	 * Ordering comes only from the Sort argument passed by the caller.
	 */
	@Query("from RegionVersion rv where rv.region.id=:regionId and rv.archive=false")
	List<RegionVersion> find(@Param("regionId") final Integer regionId, Sort sort);

	@Query("from RegionVersion rv where rv.region.id in (:regionsIds) and rv.archive=false")
	List<RegionVersion> findAllByRegionIds(@Param("regionsIds") final Set<Integer> regionsIds);

	/**
	 * No archive filter here, unlike the region-based lookups.
	 */
	@Query("from RegionVersion rv join fetch rv.region r where rv.id in (:versionIds)")
	List<RegionVersion> find(@Param("versionIds") List<Integer> versionIds);

	@Query("from RegionVersion rv where rv.active=true and rv.region not in (:regions) and rv.archive=false and rv.region.profile.code=:profile")
	List<RegionVersion> findActiveAndRegionNotIn(@Param("regions") List<Region> regions, @Param("profile") String profile);

	@Query("from RegionVersion rv where rv.active=true and rv.archive=false and rv.region.profile.code=:profile")
	List<RegionVersion> findActive(@Param("profile") String profile);

	@Query("from RegionVersion rv where rv.active=true and rv.archive=false and rv.region.profile.code=:profile and rv.region.code=:regionCode")
	Optional<RegionVersion> findActive(@Param("profile") String profile, @Param("regionCode") String regionCode);


	@Query("from RegionVersion rv where rv.region.profile.code=:profile and rv.archive=false")
	List<RegionVersion> findByRegionProfileCodeAndArchiveFalse(@Param("profile") String profile);

	@Query("from RegionVersion rv where rv.id <> :versionId and rv.region.id=:regionId and rv.archive=false")
	List<RegionVersion> findByRegionIdWithoutOne(@Param("regionId") Integer regionId,
												 @Param("versionId") Integer versionId);


	/**
	 * One row per live version of each live region, ordered by region code; the user's chosen
	 * number repeats on every row of that region and is null when none is chosen.
	 */
	@Query("SELECT NEW io.oblevik.core.dao.region.UserRegionVersionsResult(r.code, " +
			"(SELECT ur.regionVersion.number FROM UserRegionVersion ur WHERE ur.userName=:userLogin AND ur.regionVersion.region = r), " +
			"rv.active, rv.description, rv.number)" +
			"FROM RegionVersion rv JOIN rv.region r " +
			"WHERE r.profile.code=:profileCode AND r.archive=false AND rv.archive=false ORDER BY r.code")
	List<UserRegionVersionsResult> findUserVersions(@Param("userLogin") String userLogin,
													@Param("profileCode") String profileCode);

	/**
	 * Newest first by id, skipping versions whose edition is disabled.
	 */
	@Query("from RegionVersion rv where rv.region.id=:regionId and rv.archive=false and rv.editionDisable=false order by rv.id desc")
	List<RegionVersion> findByRegionIdWithoutDisabled(@Param("regionId") Integer regionId);


	@Query("select count(rv) from RegionVersion rv where rv.region.id=:regionId and rv.number=:number and rv.archive=false")
	long countNotArchived(@Param("regionId") Integer regionId,
						  @Param("number") String number);

	@Query("from RegionVersion rv where rv.region.id=:regionId and rv.archive=false")
	List<RegionVersion> findAllByRegionId(@Param("regionId") Integer regionId);


	@Query("select rv from RegionVersion rv join fetch rv.region " +
			"where rv.region.profile.code=:profile and rv.region.code=:regionCode and rv.number=:number and rv.archive=false")
	RegionVersion findBy(@Param("profile") String profile,
						 @Param("regionCode") String regionCode,
						 @Param("number") String number);

	/**
	 * Also sets lastUpdate; other active versions are not cleared here, so resetSystemActive runs
	 * first.
	 */
	@Modifying
	@Transactional
	@Query("update RegionVersion set active = true, lastUpdate = CURRENT_TIMESTAMP where id=:id")
	void setSystemActive(@Param("id") Integer id);

	/**
	 * Touches archived versions too and leaves lastUpdate unchanged.
	 */
	@Modifying
	@Transactional
	@Query("update RegionVersion rv set rv.active = false where rv.active=true and rv.region.id=:regionId")
	void resetSystemActive(@Param("regionId") Integer regionId);

	/**
	 * Null when the region has no active version; archived versions are not excluded, and more
	 * than one active version makes the call fail.
	 */
	@Query("select rv.id from RegionVersion rv where rv.region.id=:regionId and rv.active=true")
	Integer findActiveForRegion(@Param("regionId") Integer regionId);


	@Modifying
	@Transactional
	@Query("update RegionVersion set description=:description where id=:id")
	void updateDescription(@Param("id") Integer id, @Param("description") String description);

	/**
	 * Archives every version of the region, the active one included.
	 */
	@Modifying
	@Transactional
	@Query("update RegionVersion rv set rv.archive = true where rv.region.id=:regionId")
	void setArchive(@Param("regionId") Integer regionId);


	@Query("select rv from RegionVersion rv where rv.region.profile.code=:profile and rv.region.code=:regionCode and rv.active=true and rv.archive=false")
	RegionVersion findBy(@Param("profile") String profile,
						 @Param("regionCode") String regionCode);


	@Query("select rv from RegionVersion rv where rv.region.id=:regionId and rv.archive=false and rv.number=:versionNumber")
	RegionVersion findBy(@Param("regionId") int regionId,
						 @Param("versionNumber") String versionNumber);

	/**
	 * Distinct ids of regions having at least one schedule row on a live version.
	 */
	@Query("select distinct rv.region.id from RegionVersion rv where rv.archive=false and rv.id in (select regionVersion.id from RegionVersionSchedule)")
	List<Integer> findIdsOfRegionsWithSchedule();

	@Query("select rv.region.id from RegionVersion rv where rv.archive=false and rv.id = :id")
	Integer findRegionId(@Param("id") Integer id);

	/**
	 * Each entry is region code, a slash and version number, e.g. region R1 version 3 gives R1/3,
	 * for versions touched by the work session and marked edition disabled.
	 */
	@Query("select distinct concat(rv.region.code,'/',rv.number) from WorkSessionElement we, RegionVersion rv where we.workSession.id=:workSessionId and rv=we.regionVersion and rv.editionDisable=true")
	List<String> findWithEditionDisabled(@Param("workSessionId") int workSessionId);
}
