/*
 * Spring Data repository for DomainProfile whose listing queries build DomainProfileDto
 * projections with one combined count per profile. That count adds non-archived head elements,
 * non-archived types and non-archived regions. The same three-subquery sum appears in
 * findAllOrderByCode, findOneByCode and findAllWithDetails, so a change to what is counted has to
 * be repeated in each of them.
 */
package io.oblevik.core.dao.domain;

import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.mp.api.dto.domain.DomainProfileDto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface DomainProfileDao extends CrudRepository<DomainProfile, String>{

	/**
	 * Example: a profile with 4 non-archived head elements, 2 types and 1 region gets a count of
	 * 7; work copies with head=false are never counted.
	 */
	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainProfileDto( dp.code, dp.description," +
			" (select count(de) from DomainElement de where de.profile = dp and de.archive=false and de.head=true)+" +
			" (select count(dt) from DomainType dt where dt.profile = dp and dt.archive=false )+" +
			" (select count(r) from Region r where r.profile = dp and r.archive=false )" +
			" )" +
			" from DomainProfile dp" +
			" order by dp.code"
			)
	List<DomainProfileDto> findAllOrderByCode();

	/**
	 * Same projection as findAllOrderByCode, restricted to one code; an unknown code gives an
	 * empty Optional.
	 */
	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainProfileDto( dp.code, dp.description," +
			" (select count(de) from DomainElement de where de.profile = dp and de.archive=false and de.head=true)+" +
			" (select count(dt) from DomainType dt where dt.profile = dp and dt.archive=false )+" +
			" (select count(r) from Region r where r.profile = dp and r.archive=false )" +
			" )" +
			" from DomainProfile dp" +
			" where dp.code=:paramCode"
			)
	Optional<DomainProfileDto> findOneByCode(@Param("paramCode") String code);
	
	
	/**
	 * The join fetch loads profileConfiguration in the same query; because it is an inner join, a
	 * profile without a configuration yields an empty Optional.
	 */
	@Query("select dp from DomainProfile dp join fetch dp.profileConfiguration where dp.code=:code")
	Optional<DomainProfile> findByCodeWithDetails(@Param("code") String code);

	/**
	 * Returns all profiles with their element counts and tagging configuration fields.
	 */
	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainProfileDto(\n" +
		"\tdp.code,\n" +
		"\tdp.description,\n" +
		"\t(select count(de) from DomainElement de where de.profile = dp and de.archive=false and de.head=true)\n" +
		"\t+ (select count(dt) from DomainType dt where dt.profile = dp and dt.archive=false)\n" +
		"\t+ (select count(r) from Region r where r.profile = dp and r.archive=false),\n" +
		"\tpc.defaultTag,\n" +
		"\tpc.addTagAutomaticallyToNewParameters,\n" +
		"\tpc.addTagAutomaticallyToNewFunctions,\n" +
		"\tpc.addTagAutomaticallyToNewFlows,\n" +
		"\tpc.shouldFilterParameters as useTagToFilterParameters,\n" +
		"\tpc.shouldFilterFunctions as useTagToFilterFunctions,\n" +
		"\tpc.shouldFilterFlows as useTagToFilterFlows\n" +
		")\n" +
		"from DomainProfile dp\n" +
		"join dp.profileConfiguration pc\n" +
		"where dp.code = pc.code\n" +
		"order by dp.code\n"
	)
	List<DomainProfileDto> findAllWithDetails();
	
	/**
	 * A derived query that Spring Data builds from the method name, matching code exactly, with no
	 * join fetch of the configuration.
	 */
	Optional<DomainProfile> findByCode(@Param("code") String code);


}
