/*
 * Marks deleted functions, flows and parameters in the function and parameter caches for a work
 * session, based on that session's elements whose operation is DELETE. sync handles one session
 * looked up by id and throws when it does not exist. syncSessionCacheForOpenSessions walks every
 * session the DAO returns as OPEN. Both run in read-only transactions, so the session entities and
 * their elements are read inside a transaction while only the caches change.
 */
package io.oblevik.core.mp.service.worksession;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.dao.WorkSessionDao;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
@RequiredArgsConstructor
public class SessionCacheSynchronizer {
    private final ParamCacheManager paramCacheManager;
    private final FunctionCacheManager functionCacheManager;
    private final WorkSessionDao workSessionDao;

    /**
     * Throws OblevikRuntimeException when no session has this id.
     */
    @Transactional(readOnly = true)
    public void sync(int sid) {
        syncSessionCache(sid, getWorkSession(sid));
    }

    @Transactional(readOnly = true)
    public void syncSessionCacheForOpenSessions() {
        List<WorkSessionJPA> openSessions = workSessionDao.getWorkSessions(WorkSessionStatus.OPEN);
        log.debug("found {} open sessions", openSessions.size());
        for (WorkSessionJPA session : openSessions) {
            // The session's own id is passed as sid, so marks are keyed the same way as in sync.
            syncSessionCache(session.getId(), session);
        }
    }

    /**
     * Only elements with operation DELETE and type FUNCTION, PARAMETER or FLOW are acted on; all
     * others are skipped. Parameters are marked in the parameter cache, while functions and flows
     * both go to the function cache. Each mark uses the element id together with the session id
     * sid.
     */
    private void syncSessionCache(int sid, WorkSessionJPA session) {
        List<WorkSessionElementJPA> elements = session.getElements();
        for (WorkSessionElementJPA e : elements) {
            if (e.getOperation() != MpOperation.DELETE) {
                continue;
            }

            if (e.getType() != MpElementType.FUNCTION
                    && e.getType() != MpElementType.PARAMETER
                    && e.getType() != MpElementType.FLOW
            ) {
                continue;
            }

            log.debug("found element marked to delete: {}", e);

            int eid = e.getElementId();
            if (e.getType() == MpElementType.PARAMETER) {
                paramCacheManager.markParameterToDelete(eid, sid);
            } else if (e.getType() == MpElementType.FUNCTION || e.getType() == MpElementType.FLOW) {
                functionCacheManager.markFunctionToDelete(eid, sid);
            }
        }
    }


    /**
     * A null result from the DAO becomes an OblevikRuntimeException that names the requested id.
     */
    private WorkSessionJPA getWorkSession(int sid) {
        WorkSessionJPA session = workSessionDao.getWorkSessionById(sid);

        if (session != null) {
            return session;
        }

        throw new OblevikRuntimeException("Work session not found: " + sid);
    }

}
