/*
 * Runs hand-written JPQL against the WorkSession entity, mapped to WorkSessionJPA, through one
 * container-injected EntityManager. Most methods build a query, bind named parameters and return
 * the result list directly, so callers get managed entities or plain projections. The
 * four-argument getWorkSessions picks between two private join queries depending on whether a
 * region version id is given. getWorkSessionsHeadersBy assembles its statement at run time and
 * then binds only the parameters whose clauses were appended. Statuses are bound as
 * WorkSessionStatus parameters, except in getExpiredRemoteSessions, which writes 'OPEN' as a
 * literal.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class WorkSessionDaoImpl implements WorkSessionDao {
    /**
     * Passed as the standard JPA query timeout hint, which JPA reads in milliseconds, so the
     * maximum-date query may run for up to 8 seconds.
     */
    private static final int MAX_UPDATE_QUERY_TIMEOUT_MILLIS = 8_000;

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<WorkSessionJPA> getAllWorkSessions() {
        // Sorts only by status, so the result holds every session with sessions of the same status
        // grouped together.
        TypedQuery<WorkSessionJPA> query = entityManager.createQuery("from WorkSession w order by w.status", WorkSessionJPA.class);
        return query.getResultList();
    }

    @Override
    public List<WorkSessionJPA> getAllWorkSessions(Pageable pageable) {
        TypedQuery<WorkSessionJPA> query = entityManager.createQuery("from WorkSession w order by w.status", WorkSessionJPA.class);
        // Turns the zero-based page number into a row offset. For example, page 2 with size 20
        // starts at row 40 and returns at most 20 rows.
        return query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize())
                .setMaxResults(pageable.getPageSize())
                .getResultList();
    }

    @Override
    public List<WorkSessionJPA> getWorkSessions(String userName, WorkSessionStatus status, boolean remote) {
        return entityManager.createQuery("from WorkSession where userName=:userName and status=:status and remoteSession=:remote", WorkSessionJPA.class)
                .setParameter("userName", userName).setParameter("status", status).setParameter("remote", remote)
                .getResultList();
    }

    @Override
    public List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status, boolean remote) {
        // Besides status and the remote flag, this keeps only sessions that have an expiry date
        // earlier than the moment of the call. Sessions with a null expiry date never match.
        List<WorkSessionJPA> resultList = entityManager.createQuery("from WorkSession ws where ws.status = :status and ws.remoteSession=:remote and ws.expiryDate is not null and ws.expiryDate < :todayDate", WorkSessionJPA.class)
                .setParameter("status", status).setParameter("remote", remote).setParameter("todayDate", new Date())
                .getResultList();
        return resultList;
    }

    @Override
    public List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status) {
        return entityManager.createQuery("from WorkSession where status=:status", WorkSessionJPA.class)
                .setParameter("status", status)
                .getResultList();
    }

    @Override
    public WorkSessionJPA getWorkSessionById(int id) {
        // Looks the session up by primary key and returns null when no session has that id.
        return entityManager.find(WorkSessionJPA.class, id);
    }

    @Override
    public List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status, String elementCode, MpElementType elementType, Integer regionVersionId) {
        // A null region version means the element may belong to any region version, or to none. A
        // non-null value adds an inner join that requires that exact version.
        if (regionVersionId == null) {
            return getWorkSessionsWithoutRegionVersion(status, elementCode, elementType);
        }
        return getWorkSessionsForRegionVersion(status, elementCode, elementType, regionVersionId);
    }

    @Override
    public void addWorkSession(WorkSessionJPA session) {
        // Persisting needs an active transaction. The entity becomes managed and is written on
        // flush or commit.
        entityManager.persist(session);
        log.debug("created work session: {}", session);
    }

    @Override
    public List<WorkSession> getWorkSessionsHeadersBy(String code, List<MpElementType> types, List<MpOperation> operations) {
        StringBuilder stmt = new StringBuilder();
        // The constructor expression returns lightweight WorkSession DTOs instead of entities.
        // Distinct removes the duplicates that the element join produces when several elements of
        // one session match.
        stmt.append(" select distinct new io.oblevik.core.mp.api.dto.worksession.WorkSession(");
        stmt.append(" ws.id, ws.startDate, ws.endDate, ws.status, ws.userName)");
        stmt.append(" from WorkSession ws");
        stmt.append(" join ws.elements wse");
        // True while no WHERE keyword has been written yet. Each later filter uses it to choose
        // between " where " and " and ".
        boolean where = true;
        if (StringUtils.isNotBlank(code)) {
            stmt.append(" where ");
            where = false;
            stmt.append(" wse.code like :code");
        }
        // types and operations must be non-null. An empty list drops that filter. With a blank
        // code and both lists empty, the query returns every session that has at least one
        // element, because the join is an inner join.
        if (!types.isEmpty()) {
            if (where) {
                stmt.append(" where ");
                where = false;
            } else {
                stmt.append(" and ");
            }
            stmt.append(" wse.type in (:types)");
        }
        if (!operations.isEmpty()) {
            if (where) {
                stmt.append(" where ");
            } else {
                stmt.append(" and ");
            }
            stmt.append(" wse.operation in (:operations)");
        }

        // Parameters are bound under the same conditions that appended their clauses, so no name
        // is bound that the statement does not contain.
        TypedQuery<WorkSession> query = entityManager.createQuery(stmt.toString(), WorkSession.class);
        if (StringUtils.isNotBlank(code)) {
            // Wraps the code for a substring match. For example, "AB" becomes "%AB%" and matches
            // "XABY".
            query.setParameter("code", "%" + code + "%");
        }
        if (!types.isEmpty()) {
            query.setParameter("types", types);
        }
        if (!operations.isEmpty()) {
            query.setParameter("operations", operations);
        }
        return query.getResultList();
    }

    @Override
    public List<Integer> findAllPublished() {
        // Projects only the ids of published sessions.
        TypedQuery<Integer> query = entityManager.createQuery("select id from WorkSession where status=:status", Integer.class);
        query.setParameter("status", WorkSessionStatus.PUBLISHED);
        return query.getResultList();
    }

    @Override
    public List<Integer> findPublished(List<Integer> sessionsIds) {
        // Returns the subset of the given ids whose sessions are published. Ids that don't exist
        // are simply absent from the result.
        TypedQuery<Integer> query = entityManager.createQuery("select id from WorkSession where id in (:ids) and status=:status", Integer.class);
        query.setParameter("status", WorkSessionStatus.PUBLISHED);
        query.setParameter("ids", sessionsIds);
        return query.getResultList();
    }

    @Override
    public List<Object> findOpenSession() {
        // An untyped multi-column select, so each list element is an Object[] holding {id,
        // userName} for one open session.
        Query query = entityManager.createQuery("select id,userName  from WorkSession where status=:status");
        query.setParameter("status", WorkSessionStatus.OPEN);
        return query.getResultList();
    }

    @Override
    public List<WorkSessionJPA> getExpiredRemoteSessions() {
        Date now = new Date();
        // Selects open remote sessions whose expiry date has passed. Comparing against a null
        // expiry date is never true, so sessions without one are excluded.
        TypedQuery<WorkSessionJPA> query = entityManager.createQuery("from WorkSession w where remoteSession = true and expiryDate < :now and status = 'OPEN'", WorkSessionJPA.class);
        query.setParameter("now", now);
        return query.getResultList();
    }

    @Override
    public Date findMaxPublishDate() {
        // Aggregates the last update time over published sessions.
        TypedQuery<Date> query = entityManager.createQuery("select max(lastUpdate)  from WorkSession where status=:status", Date.class)
                .setHint("jakarta.persistence.query.timeout", MAX_UPDATE_QUERY_TIMEOUT_MILLIS)
                .setParameter("status", WorkSessionStatus.PUBLISHED);
        // An aggregate query always yields exactly one row. Per JPA, max over no rows returns
        // null, so callers must handle a null date when nothing is published.
        return query.getSingleResult();
    }

    @Override
    public Optional<Integer> getOpenWorkSessionId(String userName) {
        // Returns an empty Optional when the user has no open session. If there are several, it
        // returns the first row the database yields, since the query has no order.
        return entityManager.createQuery("select id from WorkSession where userName=:userName and status=:status", Integer.class)
                .setParameter("userName", userName)
                .setParameter("status", WorkSessionStatus.OPEN)
                .getResultList()
                .stream()
                .findFirst();
    }

    private List<WorkSessionJPA> getWorkSessionsWithoutRegionVersion(WorkSessionStatus status, String elementCode, MpElementType elementType) {
        // The inner join on elements keeps only sessions with an element that matches both code
        // and type. A session with several matching elements appears once per match.
        String query = "select session from WorkSession session join session.elements element where session.status=:status and element.code=:elementCode and element.type=:elementType";
        return entityManager.createQuery(query, WorkSessionJPA.class)
                .setParameter("status", status)
                .setParameter("elementCode", elementCode)
                .setParameter("elementType", elementType)
                .getResultList();
    }

    private List<WorkSessionJPA> getWorkSessionsForRegionVersion(WorkSessionStatus status, String elementCode, MpElementType elementType, int regionVersionId) {
        // Like the query without a region version, but the extra inner join drops elements with no
        // region version and keeps only those in the given version.
        String query = "select session from WorkSession session join session.elements element join element.regionVersion regionVersion where session.status=:status and element.code=:elementCode and element.type=:elementType and regionVersion.id=:regionVersionId";
        return entityManager
                .createQuery(query, WorkSessionJPA.class)
                .setParameter("status", status)
                .setParameter("elementCode", elementCode)
                .setParameter("elementType", elementType)
                .setParameter("regionVersionId", regionVersionId)
                .getResultList();
    }

}
