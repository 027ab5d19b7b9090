/*
 * Rolls back function changes when a work session is rejected. After construction the bean
 * registers itself with the work session service for FUNCTION elements, so that service can call
 * performOperation with a session id, a function id and the session status. On REJECTED the
 * function's element is looked up in the session. Unless its recorded operation is DELETE, the
 * function is deleted through the CRUD service and evicted from the function cache. Other statuses
 * do nothing.
 */
package io.oblevik.core.mp.service.function.worksession.listener;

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

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class FunctionWorkSessionElementListenerImpl implements WorkSessionElementListener {

    private final WorkSessionService workSessionService;

    private final MpCrudService2 crudService;
    private final FunctionCacheManager functionCacheManager;

    /**
     * Registration runs in PostConstruct so the injected workSessionService is already set;
     * without this call the listener never receives function elements.
     */
    @PostConstruct
    public void registerAsListeners() {
        workSessionService.registerElementListener(MpElementType.FUNCTION, this);
    }

    @Override
    public void performOperation(int workSessionId, int id, WorkSessionStatus status) {
        if (status == WorkSessionStatus.REJECTED) {
            log.debug("session status is rejected, deleting all functions with UPDATE and CREATE operation");
            removeFunction(workSessionId, id);
        }
    }

    private void removeFunction(int workSessionId, int functionId) {
        WorkSession session = workSessionService.get(workSessionId);
        WorkSessionElement element = session.findElement(MpElementType.FUNCTION, functionId);

        // DELETE elements are skipped, so only functions with other operations are removed. The
        // row and the cache entry are dropped together so the cache cannot keep serving a deleted
        // function.
        if (element.getOperation() != MpOperation.DELETE) {
            log.debug("removing function:{} from work session:{}", functionId, workSessionId);
            crudService.deleteFunction(functionId);
            functionCacheManager.remove(functionId);
        } else {
            log.debug("function:{} has DELETE status, ignoring", functionId);
        }
    }
}
