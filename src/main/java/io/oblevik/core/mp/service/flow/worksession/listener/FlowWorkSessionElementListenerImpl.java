/*
 * Reacts to work-session events for flow elements. After construction it registers itself with
 * WorkSessionService under MpElementType.FLOW, and WorkSessionService then calls performOperation.
 * Only a REJECTED status leads to any action. In that case the session's element record is looked
 * up and its operation checked. Flows whose operation is DELETE are left in place, and any other
 * flow is deleted from the database and then evicted from FunctionCacheManager.
 */
package io.oblevik.core.mp.service.flow.worksession.listener;

import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.worksession.WorkSessionElementListener;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class FlowWorkSessionElementListenerImpl implements WorkSessionElementListener {

    private final WorkSessionService workSessionService;
    private final MpCrudService2 crudService;
    private final FunctionCacheManager functionCacheManager;
    
    /**
     * Runs after constructor injection, so workSessionService is already set when registration
     * happens.
     */
    @PostConstruct
    public void registerAsListeners() {
        workSessionService.registerElementListener(MpElementType.FLOW, this);
    }

    @Override
    public void performOperation(int workSessionId, int id, WorkSessionStatus status) {
        // Any status other than REJECTED is ignored, so this listener does nothing when a session
        // is accepted.
        if (status == WorkSessionStatus.REJECTED) {
            // so remove all CREATE and UPDATE operations
            log.debug("session status is rejected, deleting all flows with UPDATE and CREATE operation");
            removeFunction(workSessionId, id);
        }
    }

    /*
     * Deletes the flow from the database and the cache unless its work session
     * operation is DELETE.
     */
    private void removeFunction(int workSessionId, int flowId) {
        WorkSession session = workSessionService.get(workSessionId);
        WorkSessionElement element = session.findElement(MpElementType.FLOW, flowId);
        if (element.getOperation() == MpOperation.DELETE) {
            log.debug("flow:{} has DELETE status, ignoring", flowId);
        } else {
            log.debug("removing flow:{} from work session:{}", flowId, workSessionId);
            // The database delete runs before cache eviction, so the cache entry is removed only
            // after crudService.deleteFunction returns without throwing.
            crudService.deleteFunction(flowId);
            functionCacheManager.remove(flowId);
        }
    }

}
