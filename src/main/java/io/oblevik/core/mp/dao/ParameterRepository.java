/*
 * Spring Data repository for Parameter entities, with JPQL queries that mostly look only at head,
 * non-archived versions. The presence checks return a boolean from a case expression over a count.
 * Name lookups come in variants that pin the region version, that accept a null region, or that
 * ignore region entirely.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.Parameter;
import io.oblevik.core.domain.region.RegionVersion;

import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface ParameterRepository extends CrudRepository<Parameter, Integer> {
	
	/**
	 * Counts only parameters that are head versions and not archived.
	 */
	@Query("select count(p) from Parameter p where p.head=true and p.archive=false")
	long getCount();
	
	@Query("select p.lastUpdate from Parameter p where p.id = :pid")
	Date getLastUpdate(@Param("pid") int pid);
	
	/**
	 * Returns true when a non-archived, non-slave head parameter with this exact name exists with
	 * either no region version or the given one.
	 */
	@Query("select case when count (p) > 0 then 'true' else 'false' end from Parameter p where p.name =:name and p.archive=false and p.slave=false "
			+ "and (p.regionVersion is null or p.regionVersion =:regionVersion) and p.head=true")
    boolean isHeadMasterPresent(@Param("name") String name, @Param("regionVersion") RegionVersion regionVersion);

    /**
     * Same check as above, but only parameters without a region version count.
     */
    @Query("select case when count(p) > 0 then 'true' else 'false' end from Parameter p where p.name =:name and p.archive=false and p.slave=false "
            + "and p.regionVersion is null and p.head=true")
    boolean isHeadMasterPresent(@Param("name") String name);

    /**
     * Also counts a non-head version when it belongs to the given work session, so a master that
     * exists only inside that session is found.
     */
    @Query("select case when count (p) > 0 then 'true' else 'false' end from Parameter p where p.name =:name and p.archive=false and p.slave=false "
            + "and (p.regionVersion is null or p.regionVersion =:regionVersion) and (p.head=true or p.workSessionId =:workSessionId)")
    boolean isMasterPresentConsiderSession(@Param("name") String name, @Param("regionVersion") RegionVersion regionVersion, @Param("workSessionId") int workSessionId);

    /**
     * Region-less variant of the session-aware check.
     */
    @Query("select case when count(p) > 0 then 'true' else 'false' end from Parameter p where p.name =:name and p.archive=false and p.slave=false "
            + "and p.regionVersion is null and (p.head=true or p.workSessionId =:workSessionId)")
    boolean isMasterPresentConsiderSession(@Param("name") String name, @Param("workSessionId") int workSessionId);

    Parameter findByNameAndRegionVersionAndHead(String name, RegionVersion regionVersion, boolean head);
	
	/**
	 * Returns null when no region-less, non-archived head parameter has this name.
	 */
	@Query("select p.id from Parameter p where p.name= :name and p.regionVersion is null and p.head=true and p.archive=false")
	Integer findIdByName(@Param("name")String parameterName);
	
	/**
	 * Matches head, non-archived parameters across all region versions and expects at most one of
	 * them.
	 */
	@Query("select p.id from Parameter p where p.name= :name and p.head=true and p.archive=false")
	Optional<Integer> findIdByNameIgnoreRegion(@Param("name")String parameterName);

	/**
	 * Returns id, name and head flag through the ParameterView projection, for dictionaries that
	 * are head versions or that belong to the given session.
	 */
	@Query("select p from Parameter p where p.dictionary=true and p.archive=false and (p.head=true or p.workSessionId=:workSessionId)")
	List<ParameterView> findAllHeadOrInSessionDictionariesNames(@Param("workSessionId") int workSessionId);

	/**
	 * The name comparison is a case-insensitive equality, not a pattern match. Region code and
	 * region version number must both match the parameter's region version.
	 */
	@Query("select p from Parameter p left join fetch RegionVersion rv ON p.regionVersion.id = rv.id " +
			" where lower(p.name) = lower(:name)" +
			" and p.head = true " +
			" and p.regionVersion.region.code = :regionCode" +
			" and p.regionVersion.number = :regionVersion"
	)
	Optional<Parameter> findByNameLikeIgnoreCaseWithRegion(@NotNull @Param("name") String name, @Param("regionCode") String regionCode, @Param("regionVersion") String regionVersion);

	/**
	 * Case-insensitive exact name match on head versions in any region, so it can return several
	 * parameters.
	 */
	@Query("select p from Parameter p " +
			" where lower(p.name) = lower(:name)" +
			" and p.head = true"
	)
	List<Parameter> findByNameLikeIgnoreCase(@NotNull @Param("name") String name);
}
