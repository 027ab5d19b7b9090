/*
 * Spring Data JPA repository for DomainElement, extended with the methods of
 * DomainElementDaoCustom. Most queries select the elements visible in some state: a head row
 * counts when it is not archived, and a non-head row counts when its workSessionId is the given
 * session or any OPEN session. Several queries join fetch the collection, and sometimes its type,
 * so callers can read them without further loading. The update queries are bulk @Modifying
 * statements.
 */
package io.oblevik.core.dao.domain;

import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface DomainElementDao extends CrudRepository<DomainElement, Integer>, DomainElementDaoCustom {
    
    /**
     * Returns the number of non-archived head elements in the profile, so 0 means the profile has
     * none.
     */
    @Query("select count(de) from DomainElement de where de.profile.code=:profile and de.archive=false and de.head=true")
    long isEmpty(@Param("profile") String profile);

    /**
     * The inner join fetches load the collection and its type in one select, and an element
     * without a collection is not found, giving null.
     */
    @Query("select de from DomainElement de  join fetch de.collection dec join fetch dec.collectionType where de.id=:elementId")
    DomainElement findComplete(@Param("elementId") Integer elementId);

    @Query("select de from DomainElement de  join fetch de.collection dec where de.id=:elementId")
    DomainElement findOneWithCollectionData(@Param("elementId") Integer elementId);

    /**
     * Empty when the element belongs to another session or the user has no OPEN work session.
     */
    @Query("select de from DomainElement de  join fetch de.collection dec where de.id=:elementId and de.workSessionId = (select id from WorkSession where status ='OPEN' and userName=:userName)")
    Optional<DomainElement> findOneWithCollectionDataForMatchedUser(@Param("elementId") int elementId, @Param("userName") String userName);

    /**
     * Head rows must be live, while non-head rows of any OPEN session are returned whether
     * archived or not.
     */
    @Query("select de from DomainElement de where de.collection.id=:collectionId  and ((de.head=true and de.archive=false) or (de.head=false and de.workSessionId in (select id from WorkSession where status ='OPEN')))")
    List<DomainElement> findAllElementsWithColl(@Param("collectionId") Integer collectionId);

    /**
     * Unlike findAllElementsWithColl, limits non-head rows to one session and drops archived ones.
     */
    @Query("select de from DomainElement de where de.collection.id=:collectionId  and ((de.head=true and de.archive=false) or (de.workSessionId =:workingSessionId and de.head=false and de.archive=false))")
    List<DomainElement> findAllHeadOrWorkSessionElementsWithColl(@Param("collectionId") int id, @Param("workingSessionId") int currentSessionId);

    /**
     * Bulk update of copyFromId only. Entities already loaded in the persistence context keep the
     * old value until they are refreshed.
     */
    @Modifying
    @Query("update DomainElement set copyFromId=:newId where id=:id")
    void rebaseElement(@Param("id") int id, @Param("newId") Integer newId);

    /**
     * Builds DTOs through a constructor expression. The left join keeps elements with no parent,
     * and an element whose parent has no region version also counts as a root.
     */
    @Query("select new io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto( de.id, de.code, de.name, de.description, de.head, de.regionVersion.id, de.regionVersion.region.code) from DomainElement de left join de.parent pa where de.regionVersion.id = :verId and de.head=true and de.archive=false and (pa is null or pa.regionVersion is null)")
    List<DomainElementBasicDto> findRootElementInVersion(@Param("verId") Integer verId);

    /**
     * Restores an archived element and repoints copyFromId to baseId in one bulk statement.
     */
    @Modifying
    @Query("update DomainElement set archive=false, copyFromId=:baseId where id=:id")
    void resetDelete(@Param("id") int id, @Param("baseId") int baseId);

    /**
     * A head element and its copy in the same session can both be returned, because nothing here
     * excludes copied heads.
     */
    @Query("select de from DomainElement de where de.parent.id=:parentId  and ((de.head=true and de.archive=false) or (de.workSessionId =:workSessionId and de.head=false and de.archive=false))")
    List<DomainElement> findAllChildElements(@Param("parentId") Integer parentId, @Param("workSessionId") int workSessionId);

    /**
     * Besides the session filter, the region version must be in regionCode and its number must
     * differ from version, a string comparison, so elements of that version number are left out.
     */
    @Query("select de from DomainElement de where de.collection.id=:collectionId and de.regionVersion is not null and ((de.head=true and de.archive=false) or (de.workSessionId =:workSessionId and de.head=false and de.archive=false)) and de.regionVersion.region.code =:regionCode  and de.regionVersion.number <>:version")
    List<DomainElement> findAllElementsWithCollWithoutUnassigned(@Param("collectionId") Integer collectionId, @Param("regionCode") String regionCode, @Param("version") String version, @Param("workSessionId") int workSessionId);

    /**
     * Counts the profile's elements in any OPEN session, whatever their head or archive flags.
     */
    @Query("select count(de) from DomainElement de where de.profile.code = :profileCode  and de.workSessionId in (select id from WorkSession where status ='OPEN')")    
    long countElementsInOpenSessionForProfile(@Param("profileCode") String profileCode);

    /**
     * This overload matches one parent id, and the next matches top-level elements only with
     * parent is null, since comparing with "= null" in JPQL matches no row.
     */
    @Query("select de from DomainElement de where de.code = :elementCode and de.collection.id = :collectionId and (de.parent is not null and de.parent.id = :parentId) and ((de.head=true and de.archive=false) or (de.workSessionId =:workSessionId and de.head=false and de.archive=false)) and de.profile.code = :profileCode")
    List<DomainElement> getElementsWithSameCode(@Param("elementCode") String elementCode, @Param("collectionId") int collectionId, @Param("parentId") Integer parentId, @Param("workSessionId") int workSessionId, @Param("profileCode") String profileCode);

    @Query("select de from DomainElement de where de.code = :elementCode and de.collection.id = :collectionId and de.parent is null and ((de.head=true and de.archive=false) or (de.workSessionId =:workSessionId and de.head=false and de.archive=false)) and de.profile.code = :profileCode")
    List<DomainElement> getElementsWithSameCode(@Param("elementCode") String elementCode, @Param("collectionId") int collectionId, @Param("workSessionId") int workSessionId, @Param("profileCode") String profileCode);

    /**
     * Only live heads are returned, with the collection fetched in the same select; the next query
     * also fetches the collection type.
     */
    @Query("select de from DomainElement de join fetch de.collection dc where dc in (:domainTypeCollections) and de.archive=false and de.head=true")
    List<DomainElement> findAllByActiveTypeCollections(@Param("domainTypeCollections") List<DomainTypeCollection> domainTypeCollections);

    @Query("select de from DomainElement de join fetch de.collection dc join fetch dc.collectionType dt where dt in (:domainTypes) and de.archive=false and de.head=true")
    List<DomainElement> findAllByActiveDomainTypes(@Param("domainTypes") List<DomainType> domainTypes);

    /**
     * Unlike findAllByActiveDomainTypes, this also admits non-head rows of the given session.
     * Archived rows are excluded in both cases, and a head and its session copy can both appear.
     */
    @Query("select de from DomainElement de join fetch de.collection dc join fetch dc.collectionType dt where dt in (:domainTypes) and de.archive=false and (de.head=true or de.workSessionId =:workSessionId)")
    List<DomainElement> findAllByDomainElementsForGivenTypesAndSessionId(@Param("domainTypes") List<DomainType> domainTypes, @Param("workSessionId") int workSessionId);

    /**
     * Counts live heads of the collection that are assigned to a region version.
     */
    @Query("select count(de) from DomainElement de where de.archive=false and de.head=true and de.regionVersion is not null and de.collection.id=:id")
    long getNumberOfAssignedToRegionElementsByCollectionId(@Param("id") Integer id);

    /**
     * Has no archive, head or session filter, so every row of the region version is returned.
     */
    @Query("select de from DomainElement de where de.regionVersion.id = :regionVersion")
    List<DomainElement> findAllByRegionVersion(@Param("regionVersion") Integer regionVersion);

    @Query("select de from DomainElement de where de.profile.code=:profileCode")
    List<DomainElement> findAllByProfileCode(@Param("profileCode") String profileCode);

    /**
     * Clears the profile reference of every element in the profile in one bulk statement; entities
     * already loaded are not updated.
     */
    @Modifying
    @Query("update DomainElement set profile.code=null where profile.code=:profileCode")
    void clearProfileCode(@Param("profileCode") String profileCode);
}
