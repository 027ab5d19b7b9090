/*
 * Spring Data repository for domain types grouped by profile code, where archive=true marks a
 * soft-deleted type and findRoot expects at most one live rootType per profile. A root change is
 * two bulk updates, removePreviousRoot then setRoot, and archiving suffixes the code as the
 * collection repository does.
 */
package io.oblevik.core.dao.domain;

import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface DomainTypeDao extends CrudRepository<DomainType, Integer> {


	@Query("select dt from DomainType dt where dt.id in (:ids)")
	List<DomainType> findAllById(@Param("ids") List<Integer> ids);

	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainTypeDto(dt.id, dt.code, dt.name, dt.typeNature, " +
			"dt.rootType, dt.createdBy, dt.createdDate, dt.modifiedBy, dt.modifiedDate,dt.description) from DomainType dt " +
			"where dt.profile.code=:profile and dt.archive=false order by dt.code")
	List<DomainTypeDto> findAllByProfile(@Param("profile") String profile);

	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainTypeDto(dt.id, dt.code, dt.name, dt.typeNature, " +
			"dt.rootType, dt.createdBy, dt.createdDate, dt.modifiedBy, dt.modifiedDate,dt.description) from DomainType dt " +
			"where dt.profile.code=:profile and dt.code=:code and dt.archive=false")
	DomainTypeDto findByCodeAndProfile(@Param("code") String code,
									   @Param("profile") String profile);

	/**
	 * Clears the flag on every type of the profile, archived ones included, so it must run before
	 * setRoot; in the opposite order the newly set root is cleared as well.
	 */
	@Modifying
	@Query("update DomainType set rootType=false where profile.code=:profile and rootType=true")
	void removePreviousRoot(@Param("profile") String profile);

	@Modifying
	@Query("update DomainType set rootType=true where id=:id")
	void setRoot(@Param("id") Integer id);

	/**
	 * The row with id is skipped, so updating a type does not clash with its own code.
	 */
	@Query("select count(*) from DomainType where  id!=:id and profile.code=:profile and code=:code and archive=false")
	long countByCode(@Param("profile") String profile,
					 @Param("code") String code,
					 @Param("id") int id);

	@Query("select count(*) from DomainType where profile.code=:profile and rootType=true  and archive=false")
	long countRoot(@Param("profile") String profile);

	/**
	 * Deletes archived types as well; DomainTypeCollectionDao.deleteAllInProfile finds its rows
	 * through these types, so it runs first.
	 */
	@Modifying
	@Query("delete from DomainType where profile.code=:profile")
	void deleteAllInProfile(@Param("profile") String profile);

	@Query("select dt from DomainType dt where dt.profile.code=:profile and dt.archive=false")
	List<DomainType> findAllEntityByProfile(@Param("profile") String profile);

	@Query("select dt from DomainType dt where dt.profile.code=:profile")
	List<DomainType> findAllEntityByProfileIncludingArchive(@Param("profile") String profile);

	/**
	 * Single-result query: null when the profile has no live root, and more than one live root
	 * makes the call fail.
	 */
	@Query("select dt from DomainType dt where dt.profile.code=:profile and dt.rootType=true and dt.archive=false")
	DomainType findRoot(@Param("profile") String profile);

	@Query("select count(*) from DomainType where profile.code=:profile and archive=false")
	long countBy(@Param("profile") String profile);

	/**
	 * Suffixes the code with the timestamp and sets archive=true, which removes the type from
	 * countByCode and every other archive=false lookup here.
	 */
	@Modifying
	@Query("update DomainType set code = concat(code,:timestamp), archive=true, modifiedDate=:lastUpdate where id=:id")
	void markAsArchive(@Param("id") Integer id, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

	@Modifying
	@Query("update DomainType set profile.code=null where profile.code=:profileCode")
	void clearProfileCode(@Param("profileCode") String profileCode);
}
