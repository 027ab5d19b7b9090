/*
 * Spring Data JPA repository for DomainElementAttribute whose JPQL queries filter on the owning
 * element's head flag, archive flag and work session.
 */
package io.oblevik.core.dao.domain;

import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainElementAttribute;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface DomainElementAttributeDao extends CrudRepository<DomainElementAttribute, Integer> {


    /**
     * A session sees its own non-head elements plus every head element that no row of that session
     * copies through copyFromId. A session copy therefore hides its head even when the copy is
     * archived. Archived type attributes are dropped, and results sort by attrOrder, then code.
     */
    @Query("select dea from DomainElementAttribute dea join dea.typeAttribute ta where ta.archive=false and dea.domainElement in (select de from DomainElement de  where de.profile.code=:profile and de.archive=false and  (de.head=false and de.workSessionId = :sessionId or (de.head=true  and not exists (from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId= :sessionId) ) ))" +
            " order by ta.attrOrder, ta.code")
    List<DomainElementAttribute> findAllInProfile(@Param("profile") String profile, @Param("sessionId") int sessionId);

    /**
     * This bulk delete bypasses entity cascades and the persistence context, and it covers every
     * element of the profile in any session.
     */
    @Modifying
    @Query("delete from DomainElementAttribute where domainElement in (select de from DomainElement de where de.profile.code=:profile)")
    void deleteAllInProfile(@Param("profile") String profile);

    @Modifying
    @Query("delete from DomainElementAttribute where domainElement.id=:element")
    void deleteForElement(@Param("element") Integer element);

    /**
     * Non-head rows count for every OPEN session, not only the caller's; the next query keeps only
     * that part.
     */
    @Query("select de from DomainElementAttribute dea join dea.domainElement de where dea.typeAttribute.id=:attrId and ((de.head=true and de.archive=false) or (de.head=false and de.workSessionId in (select id from WorkSession where status ='OPEN')))")
    List<DomainElement> findAllElementsWithAttr(@Param("attrId") int attrId);

    @Query("select de from DomainElementAttribute dea join dea.domainElement de where dea.typeAttribute.id=:attrId and (de.head=false and de.workSessionId in (select id from WorkSession where status ='OPEN'))")
    List<DomainElement> findElementsInOpenSessionWithAttr(@Param("attrId") int attrId);
}
