/*
 * Declares Spring Data queries over WorkSessionElement rows, which link each changed element to
 * its work session and, optionally, a region version. Read methods return either entities or DTOs
 * built by JPQL constructor expressions. Region labels are formed as region code, "/", version
 * number. Paged element history pairs with a count query that uses the same filter. Methods marked
 * @Modifying run bulk JPQL updates, which need a transaction and skip entities already loaded in
 * the persistence context.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElementHistoryDto;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface WorkSessionElementDao extends CrudRepository<WorkSessionElementJPA, Integer> {

    /**
     * Left joins keep elements that have no region version. In that case the CASE expression
     * yields null instead of a label such as "R1/3". The Pageable argument controls offset, size
     * and any sort.
     */
    @Query("select new io.oblevik.core.mp.api.dto.worksession.WorkSessionElementHistoryDto(we.id, w.userName, w.status, we.operationDate, we.operation, we.elementId, " +
            "case when rv is not null and r is not null then " +
            " concat(r.code,'/',rv.number) else null end " +
            " , w.endDate ) from WorkSessionElement we  join we.workSession w left join we.regionVersion rv left join rv.region r where we.code=:code and we.type=:type and w.status<>:statusSkipped")
    List<WorkSessionElementHistoryDto> findHistoryOfElement(@Param("code") String code, @Param("type") MpElementType type, @Param("statusSkipped") WorkSessionStatus statusSkipped, Pageable pageable);

    /**
     * Uses the same code, type and skipped-status filter as the paged history query, so it gives
     * the total count for building pages.
     */
    @Query("select count(*) from WorkSessionElement we where we.code=:code and we.type=:type and we.workSession.status<>:statusSkipped")
    long countHistoryOfElement(@Param("code") String code, @Param("type") MpElementType type, @Param("statusSkipped") WorkSessionStatus statusSkipped);

    /**
     * Reassigns the region version of every element row that has this element id and type, across
     * all sessions.
     */
    @Modifying
    @Query("update WorkSessionElement set regionVersion=:version where elementId=:id and type=:type")
    void updateRegion(@Param("id") Integer id, @Param("type") MpElementType type, @Param("version") RegionVersion version);

    /**
     * Counts one session's rows for an element and operation, but only rows that have no region
     * version assigned.
     */
    @Query("select count(*) from WorkSessionElement where type=:type and elementId=:elementId and workSession.id=:id  and operation=:operation and regionVersion is null")
    long countBy(@Param("type") MpElementType type, @Param("elementId") Integer elementId, @Param("id") int sessionId, @Param("operation") MpOperation operation);

    /**
     * The correlated subquery gives the region label, or null when the element has no region
     * version. The result is a single DTO, so Spring Data returns null when nothing matches and
     * throws when more than one row matches.
     */
    @Query("SELECT new io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto(element.id, element.elementId, element.code, element.operationDate, element.operation, worksession.userName," +
            " element.type," +
            " (SELECT concat(r.code,'/',rv.number) FROM RegionVersion rv JOIN rv.region r WHERE element.regionVersion IS NOT NULL AND rv = element.regionVersion) " +
            " ) FROM WorkSessionElement element JOIN element.workSession worksession WHERE element.elementId = :id AND element.type=:type AND worksession.id = :sid")
    WorkSessionChangedElementDto findHistoryOfElement(@Param("id") int elementId, @Param("type") MpElementType type, @Param("sid") int elementsId);

    /**
     * Joins elements to DomainElement through the elementId value, not through a mapped
     * association. It returns each distinct profile code among the session's elements of the given
     * type.
     */
    @Query("select distinct de.profile.code from WorkSessionElement wse, DomainElement de where wse.workSession.id=:sid and wse.type=:type and " +
            "de.id=wse.elementId")
    List<String> findProfiles(@Param("sid") int sid, @Param("type") MpElementType type);

    @Query("from WorkSessionElement wse where wse.groupId=:groupId")
    List<WorkSessionElementJPA> findAllInGroup(@Param("groupId") Integer groupId);

    /**
     * Counts elements in the given region version whose sessions have the given status.
     */
    @Query("select count(*) from WorkSessionElement wse join wse.workSession ws where wse.regionVersion.id = :id and ws.status = :status")
    long countByRegion(@Param("id") int id, @Param("status") WorkSessionStatus status);

    /**
     * Looks up published history by base element id, code and operation, building the same DTO and
     * region label as the single-element history query.
     */
    @Query("select new io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto(we.id, we.elementId,we.code ,we.operationDate, we.operation, w.userName," +
            " we.type," +
            " (select concat(r.code,'/',rv.number) from RegionVersion rv join rv.region r where we.regionVersion is not null and rv = we.regionVersion) " +
            " ) " +
            "from WorkSessionElement we " +
            "join we.workSession w " +
            "where we.baseElementId=:id and we.code=:elementCode  and we.operation=:oper and w.status='PUBLISHED'")
    List<WorkSessionChangedElementDto> findHistoryOfDeletedElement(@Param("elementCode") String code, @Param("id") Integer baseId, @Param("oper") MpOperation op);

    /**
     * Bulk update that points one element row at a new base element and replaces its operation.
     */
    @Modifying
    @Query("update WorkSessionElement set baseElementId=:nbase, operation=:nOper where id=:id")
    void rebaseElement(@Param("id") int sessionElementId, @Param("nbase") int newBase, @Param("nOper") MpOperation op);

    @Query("select we from WorkSessionElement we join we.workSession w where we.baseElementId=:id and we.type=:elementType and w.status='PUBLISHED'")
    List<WorkSessionElementJPA> findPublishedElement(@Param("id") int baseId, @Param("elementType") MpElementType elementType);

    /**
     * Returns elements of the given type from published sessions that ended strictly after the
     * given date.
     */
    @Query("select we from WorkSessionElement we join we.workSession w where we.type=:elementType and w.status='PUBLISHED' and w.endDate > :date")
    List<WorkSessionElementJPA> findNextPublishedElements(@Param("date") Date from, @Param("elementType") MpElementType elementType);

    /**
     * Returns each user who has an open session touching the given region version, without
     * duplicates.
     */
    @Query("select distinct w.userName from WorkSessionElement we join we.workSession w where we.regionVersion.id=:id and w.status='OPEN'")
    List<String> findOpenElementsInVersion(@Param("id") Integer id);

    /**
     * Finds the user's own open-session rows for one code, type and operation.
     */
    @Query("select we from WorkSessionElement we join we.workSession w where we.type =:elementType and we.operation = :operation and we.code = :code and w.status='OPEN' and w.userName=:user")
    List<WorkSessionElementJPA> findDeletedSessionElement(@Param("code") String code, @Param("elementType") MpElementType elementType, @Param("operation") MpOperation operation, @Param("user") String user);

    /**
     * The code is compared with LIKE, so callers can pass a pattern with % wildcards. Only rows
     * still in the old region version move to the new one.
     */
    @Modifying
    @Query("update WorkSessionElement we set we.regionVersion = :newVer where we.workSession.id=:sid and we.type =:elementType and we.operation = :operation and we.regionVersion.id = :rid and we.code like :code")
    void switchRegionOfDeletedElements(@Param("sid") Integer sessionId, @Param("elementType") MpElementType elementType, @Param("operation") MpOperation operation, @Param("code") String code, @Param("rid") Integer oldRegion, @Param("newVer") RegionVersion newRegion);

    /**
     * Returns a single entity or null. Spring Data throws if the session holds several rows for
     * this element, type and operation.
     */
    @Query("select we from WorkSessionElement we where we.workSession.id=:sid and we.type =:elementType and we.operation = :operation and we.elementId = :id")
    WorkSessionElementJPA findElement(@Param("sid") int sessionId, @Param("elementType") MpElementType elementType, @Param("operation") MpOperation operation, @Param("id") Integer elementId);

    @Query("select count(*) from WorkSessionElement we where we.workSession.id = :wid")
    long countBy(@Param("wid") int sessionId);

    /**
     * AND binds tighter than OR, so this matches published sessions of any user or open sessions
     * of the given user that contain the element.
     */
    @Query(" select distinct ws    from WorkSessionElement wse join wse.workSession ws    " +
            "where wse.code = :code   " +
            "and wse.type = :type   " +
            "and (ws.status = 'PUBLISHED' or ws.status = 'OPEN' and ws.userName = :user)")
    List<WorkSessionJPA> findSessionsHavingElement(@Param("type") MpElementType type, @Param("code") String code, @Param("user") String userName);
}
