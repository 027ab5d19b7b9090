/*
 * Repository for tags, which its JPQL addresses as the entity Category. It finds tags by name, by
 * active flag, by work-session contents, by profile default and by access control. It also counts
 * how many head parameters, functions and domain elements a tag holds.
 */
package io.oblevik.core.dao.tag;

import io.oblevik.core.domain.mp.Tag;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface TagManagementDao extends CrudRepository<Tag, Integer> {

	Tag findByName(String name);

	/**
	 * Compares UPPER(c.name) with the argument as given, so the caller must pass an upper-cased
	 * name: 'ALPHA' finds 'Alpha', while 'alpha' finds nothing.
	 */
	@Query("select c from Category c where UPPER(c.name)=:name")
	List<Tag> findByNameIgnoreCase(@Param("name") String name);

	/**
	 * Same upper-case precondition as above, limited to active tags. It returns an empty Optional
	 * when none match and throws when more than one does.
	 */
	@Query("select c from Category c where c.active = true and UPPER(c.name)=:name")
	Optional<Tag> findByNameAndActiveIsTrueIgnoreCase(@Param("name") String name);

	@Query("select c from Category c where c.active = true order by c.name")
	List<Tag> findByActiveIsTrue();

	/**
	 * Counts the tag's parameters flagged head; a tag with none, or an unknown id, gives 0. The
	 * two counts below follow the same pattern for functions and domain elements.
	 */
	@Query("select count(p.id) from Category c join c.parameters p where c.id=:id and p.head=true")
	long countParametersInHead(@Param("id") Integer id);

	@Query("select count(f.id) from Category c join c.functions f where c.id=:id and f.head=true")
	long countFunctionsInHead(@Param("id") Integer id);

	@Query("select count(d.id) from Category c join c.domainElements d where c.id = :id and d.head = true")
	long countDomainElementsInHead(@Param("id") Integer id);

	/**
	 * The subquery collects the ids of PARAMETER elements in work session sid. Distinct lists each
	 * tag once even when several of those parameters carry it; the function variant below does the
	 * same for FUNCTION elements.
	 */
	@Query("select distinct c from Category c join c.parameters p where p.id in (select elementId from WorkSessionElement where workSession.id=:sid and type='PARAMETER')")
	List<Tag> findParameterCategoriesBySid(@Param("sid") int sid);

	@Query("select distinct c from Category c join c.functions f where f.id in (select elementId from WorkSessionElement where workSession.id=:sid and type='FUNCTION')")
	List<Tag> findFunctionCategoriesBySid(@Param("sid") int sid);

	/**
	 * Matches the tag whose name equals the profile's defaultTag. The filter on pc.code drops rows
	 * with no matching profile, so an unknown code or an unset default gives an empty Optional.
	 */
	@Query("select c from Category c left join ProfileConfiguration pc on pc.defaultTag = c.name where pc.code =:profileCode")
	Optional<Tag> findDefaultTagAssociatedWithProfile(@Param("profileCode") String profileCode);

	/**
	 * Returns only tags with accessControl set that are linked to any of the given domain
	 * elements, each tag listed once.
	 */
	@Query("select distinct c from Category c join c.domainElements de where de.id in (:ids) and c.accessControl = true")
	List<Tag> findAccessControlTagsByDomainElementIds(@Param("ids") List<Integer> ids);
}
