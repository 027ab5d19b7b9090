/*
 * Builds a WorkSessionAction bound to the current work session. It asks the session service for
 * the current session without creating one. It then loads the persistent session with that id
 * through the DAO, and sets that session together with the given action type and object id. The
 * action is returned without this method persisting it.
 */
package io.oblevik.core.mp.service.worksession.action;

import io.oblevik.core.domain.mp.worksession.WorkSessionAction;
import io.oblevik.core.domain.mp.worksession.WorkSessionActionType;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.dao.WorkSessionDao;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class WorkSessionActionFactory {

    private final WorkSessionDao workSessionDao;
    private final WorkSessionService workSessionService;

    public WorkSessionAction createForCurrentSession(Integer objectId, WorkSessionActionType type) {
        // False means no session is created here. Only the returned session's id is used, to look
        // up the persistent entity.
        final WorkSession workSession = workSessionService.getWorkSession(false);
        final WorkSessionJPA workSessionJpa = workSessionDao.getWorkSessionById(workSession.getId());
        final WorkSessionAction action = new WorkSessionAction();
        action.setWorkSession(workSessionJpa);
        action.setType(type);
        action.setObjectId(objectId);
        return action;
    }

}
