/*
 * Declares the work session lookups and writes: listing sessions all at once or paged, filtered by
 * user, status and remote flag, or by an element's code, type and region version; loading one by
 * id and adding one; finding published session ids, open sessions and expired remote sessions; and
 * reading the latest publish date and a user's open session id.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;

public interface WorkSessionDao {

    List<WorkSessionJPA> getAllWorkSessions();
    List<WorkSessionJPA> getAllWorkSessions(Pageable pageable);
    List<WorkSessionJPA> getWorkSessions(String userName, WorkSessionStatus status, boolean remote);
    List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status, boolean remote);
    List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status);
    /**
     * Filters sessions by status and by an element they contain, identified by its code, its type
     * and a region version id that may be null.
     */
    List<WorkSessionJPA> getWorkSessions (WorkSessionStatus status, String elementCode, MpElementType elementType, Integer regionVersionId);
    WorkSessionJPA getWorkSessionById (int id);
    void addWorkSession(WorkSessionJPA workSession);
    List<WorkSession> getWorkSessionsHeadersBy(String code, List<MpElementType> types, List<MpOperation> actions);
    List<Integer> findAllPublished();
    /**
     * Takes candidate session ids and returns a list of ids.
     */
    List<Integer> findPublished(List<Integer> sessionsIds);
    List<Object> findOpenSession();
    List<WorkSessionJPA> getExpiredRemoteSessions();
    Date findMaxPublishDate();
    /**
     * Empty when the user has no open session id to return.
     */
    Optional<Integer> getOpenWorkSessionId(String username);
}
