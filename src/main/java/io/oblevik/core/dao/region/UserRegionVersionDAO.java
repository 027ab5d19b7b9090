/*
 * Spring Data repository for the version each login has picked per region, with counts, bulk
 * deletes and bulk touches of RegionVersion.lastUpdate through these picks. The touch and delete
 * queries read the same rows, so a touch has to run before the delete that removes them.
 */
package io.oblevik.core.dao.region;

import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.domain.region.UserRegionVersion;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface UserRegionVersionDAO extends CrudRepository<UserRegionVersion, Integer> {

	@Query("from UserRegionVersion uv  where uv.userName=:login and uv.regionVersion.region.id = :regionId")
	List<UserRegionVersion> findByUser(@Param("login") String login,
									   @Param("regionId") int regionId);

	/**
	 * Only picks whose version and region are both live in the profile.
	 */
	@Query("select uv.regionVersion from UserRegionVersion uv  where uv.userName=:login and uv.regionVersion.archive=false and uv.regionVersion.region.archive=false and uv.regionVersion.region.profile.code=:profile")
	List<RegionVersion> findRegionVersionByUser(@Param("login") String login,
												@Param("profile") String profile);

	/**
	 * Counts the picks of every user; the overload below limits it to one user.
	 */
	@Query("select count(*) from UserRegionVersion uv  where uv.regionVersion.id = :regionVersionId")
	long countByRegionVersion(@Param("regionVersionId") int regionVersionId);

	@Modifying
	@Query("delete from UserRegionVersion where userName=:login")
	void deleteByCurrentUser(@Param("login") String login);

	/**
	 * Counts the user's live picks that are not the active version, so zero means the user has no
	 * live pick other than an active one.
	 */
	@Query("select count(*) from UserRegionVersion uv join uv.regionVersion rv join rv.region r where uv.userName=:login and rv.active=false and rv.archive=false and r.archive=false and r.profile.code=:profile")
	long countByUserAndProfile(@Param("login") String login,
							   @Param("profile") String profile);

	/**
	 * Single result: null when nothing is picked, and more than one pick for the region makes the
	 * call fail.
	 */
	@Query("select uv.regionVersion from UserRegionVersion uv " +
			"where " +
			"uv.userName=:login and " +
			"uv.regionVersion.archive=false and uv.regionVersion.region.archive=false " +
			"and uv.regionVersion.region.profile.code=:profile and uv.regionVersion.region.code=:regionCode")
	RegionVersion findRegionVersionByUser(@Param("login") String login,
										  @Param("profile") String profile,
										  @Param("regionCode") String regionCode);

	/**
	 * Drops every user's pick of the region's active version; the subquery reads active=true, so
	 * this must run before RegionVersionDao.resetSystemActive clears it.
	 */
	@Modifying
	@Query("delete from UserRegionVersion where regionVersion.id in (select id from RegionVersion where active=true and region.id=:regionId)")
	void deleteActiveSystem(@Param("regionId") int regionId);

	@Query("select count(*) from UserRegionVersion uv  where uv.regionVersion.id = :regionVersionId and uv.userName=:user")
	int countByRegionVersion(@Param("regionVersionId") Integer regionVersionId,
							 @Param("user") String user);

	@Modifying
	@Query("update RegionVersion set lastUpdate=CURRENT_TIMESTAMP where id in (select regionVersion.id from UserRegionVersion where userName=:login)")
	void updateLastUpdate(@Param("login") String login);

	/**
	 * The subquery yields the given id only while some pick references it, so lastUpdate changes
	 * only then; run it before deleteByRegionVersion.
	 */
	@Modifying
	@Query("update RegionVersion set lastUpdate=CURRENT_TIMESTAMP where id in (select regionVersion.id from UserRegionVersion where regionVersion.id=:regionVersionId)")
	void updateLastUpdateInfo(@Param("regionVersionId") Integer regionVersionId);

	@Modifying
	@Query("delete from UserRegionVersion where regionVersion.id=:regionVersionId")
	void deleteByRegionVersion(@Param("regionVersionId") Integer regionVersionId);
}
