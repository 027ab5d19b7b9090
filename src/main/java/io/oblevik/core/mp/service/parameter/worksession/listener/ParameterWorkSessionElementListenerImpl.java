/*
 * Removes parameters left by a rejected work session. After construction it registers itself with
 * WorkSessionService for PARAMETER elements. performOperation receives a session id, an element id
 * and a status. On REJECTED, it looks the element up in that session and, unless the element's
 * operation is DELETE, deletes the parameter through MpCrudService2 and then drops it from
 * ParamCacheManager.
 */
package io.oblevik.core.mp.service.parameter.worksession.listener;

import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.worksession.WorkSessionElementListener;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class ParameterWorkSessionElementListenerImpl implements WorkSessionElementListener {

    private final WorkSessionService workSessionService;
    private final MpCrudService2 crudService;
    private final ParamCacheManager paramCacheManager;

    @PostConstruct
    public void registerAsListeners() {
        workSessionService.registerElementListener(MpElementType.PARAMETER, this);
    }

    @Override
    public void performOperation(int workSessionId, int id, WorkSessionStatus status) {
        // Any other status leaves the parameter untouched.
        if (status == WorkSessionStatus.REJECTED) {
            log.debug("session status is rejected, deleting all parameters with UPDATE and CREATE operation");
            deleteParameter(workSessionId, id);
        }
    }

    private void deleteParameter(int workSessionId, int parameterId) {
        WorkSession session = workSessionService.get(workSessionId);

        WorkSessionElement element = session.findElement(MpElementType.PARAMETER, parameterId);
        // Elements marked DELETE are skipped; every other operation leads to removal.
        if (element.getOperation() != MpOperation.DELETE) {
            log.debug("removing parameter:{} from work session:{}", parameterId, workSessionId);
            // Storage is deleted before the cache entry, so if the delete throws, the cache still
            // holds the parameter.
            crudService.deleteParameter(parameterId);
            paramCacheManager.remove(parameterId);
        } else {
            log.debug("parameter:{} has DELETE status, ignoring", parameterId);
        }
    }
}
