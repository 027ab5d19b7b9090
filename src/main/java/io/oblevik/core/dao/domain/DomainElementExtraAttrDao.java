/*
 * Spring Data repository for DomainElementExtraAttr. It offers a DTO listing for one element, a
 * profile-wide fetch filtered by the same session-visibility rule used for elements, and bulk
 * deletes by profile or by element. The @Modifying deletes run as bulk JPQL statements and do not
 * update entities already loaded in the persistence context.
 */
package io.oblevik.core.dao.domain;

import io.oblevik.core.domain.objects.DomainElementExtraAttr;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

/**
 * DAO for extra attributes of Domain Elements.
 */
public interface DomainElementExtraAttrDao extends CrudRepository<DomainElementExtraAttr, Integer> {


	/**
	 * Lists the attributes of one element, sorted by code, with no session, head or archive check
	 * on that element.
	 */
	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto(deea.id, deea.code, deea.name, deea.description, deea.attrType, deea.refType, deea.attrValue) " +
		"from DomainElementExtraAttr deea where deea.domainElement.id = :elementId order by deea.code")
	List<DomainElementExtraAttrDto> findAttributes(@Param("elementId") Integer elementId);


	// no region filter here, but the session condition is applied through the sub-select
	@Query(
			"select deea from DomainElementExtraAttr deea where deea.domainElement in " +
					"(select de from DomainElement de  where de.profile.code=:profile and de.archive=false and " +
					" (de.head=false and de.workSessionId = :sessionId or (de.head=true  and not exists " +
					"(from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId= :sessionId) ) )" +
					")" +
					" order by deea.code")
	List<DomainElementExtraAttr> findAllInProfile(@Param("profile") String profile,
	                                              @Param("sessionId") Integer sessionId);



	/**
	 * Deletes the attributes of every element in the profile, whatever its session, head or
	 * archive state.
	 */
	@Modifying
	@Query("delete from DomainElementExtraAttr where domainElement in (from DomainElement where profile.code=:profile)")
	void deleteAllInProfile(@Param("profile") String profile);


	/**
	 * Removes every extra attribute that belongs to the given element id.
	 */
	@Modifying
	@Query("delete from DomainElementExtraAttr where domainElement.id=:element")
	void deleteForElement(@Param("element") int element);

}
