/*
 * Spring Data JPA repository for DomainReference rows, which tie a parent DomainElement to an
 * element path and a collection. The path count and findReferencesForElement apply the element
 * session-visibility rule inline. findAllInProfile filters only on profile and on a non-archived
 * collection. The two deletes remove rows by parent, either together with a path and collection or
 * on their own.
 */
package io.oblevik.core.dao.domain;

import io.oblevik.core.domain.objects.DomainReference;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DomainReferenceDao extends JpaRepository<DomainReference, Integer> {
	
	/**
	 * Counts references to a path whose parent element is visible in the session, meaning either a
	 * work copy from that session or a head that has no copy in it; the parent must not be
	 * archived.
	 */
	@Query("select count(dr) from DomainReference dr join dr.parent de where dr.elementPath=:path and de.archive=false " +
			"and (de.head=false and de.workSessionId = :sessionId or (de.head=true  and not exists " +
			"(from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId= :sessionId) ) )")
	long countByPath(@Param("path") String path, @Param("sessionId") Integer sessionId);

	/**
	 * Removes only the rows that match all three values: parent, path and collection.
	 */
	@Modifying
	@Query("delete from DomainReference dr where dr.parent.id=:elementId and dr.elementPath=:path and dr.collection.id=:collId")
	void deleteReference(@Param("elementId") int elementId, @Param("path") String path, @Param("collId") int collId);
	
	
	/**
	 * Removes every reference of the parent, whatever its path or collection.
	 */
	@Modifying
	@Query("delete from DomainReference dr where dr.parent.id=:elementId")
	void deleteByParent(@Param("elementId") int elementId);
	

	
	/**
	 * Sorts by the parent's identifier and then by path; the parent's archive and session state
	 * are not checked.
	 */
	@Query("select dr from DomainReference dr join dr.parent de join dr.collection co where de.profile.code=:profile and co.archive=false " +
			"order by dr.parent, dr.elementPath")
	List<DomainReference> findAllInProfile(@Param("profile") String profile);


	// no active region version filter here
	@Query("select dr from DomainReference dr join dr.parent de join dr.collection co "
			+ "where dr.elementPath=:path and de.profile.code=:profile and de.archive=false "
			+ "and (de.head=false and de.workSessionId = :sessionId or (de.head=true and not exists "
			+ "(from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId= :sessionId) ) )")
	List<DomainReference> findReferencesForElement(@Param("path") String path, @Param("sessionId") int sessionId, @Param("profile") String profile);


}
