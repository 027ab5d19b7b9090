/*
 * Detaches a function from its region inside a single SessionManager group: detachRegion checks
 * the selected function in the cache and runs detach, temporarily switching to the element's own
 * group when the function was created in this work session. detach reverts the code's elements in
 * its open session, marks every head of the code's group for delete, then saves the replacement,
 * or a region-less copy of the selected function, as the new function. Progress is reported in
 * heads + 1 steps. The finally blocks pair openGroup with closeGroup and restore the previous
 * group id even when detach throws.
 */
package io.oblevik.core.mp.service.function;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.SessionManager;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.util.LoggingProgressListener;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Function counterpart of the parameter region detach: the code's session changes are reverted,
 * every head is marked for delete, and the replacement (or a region-less copy of the selected
 * function) is saved in their place, all in one work-session element group.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FunctionRegionDetacher {

    private final FunctionCacheManager functionCacheManager;
    private final FunctionManager functionManager;
    private final WorkSessionService workSessionService;

    public void detachRegion(int functionId, FunctionDto replacement, ProcessProgressListener progress) {
        try {
            SessionManager.openGroup();
            WorkSession session = workSessionService.getWorkSession(true);
            FunctionDto selected = getSelected(functionId);
            WorkSessionElement wse = session.findElement(selected.getMpElementType(), functionId);
            // Only a CREATE element carries its group over; an updated or absent element leaves
            // groupId null, so the newly opened group is used.
            Integer groupId = wse != null && wse.getOperation() == MpOperation.CREATE ? wse.getGroupId() : null;
            if (groupId != null) {
                // a function created in this session under a group is detached under that group
                Integer currentGroupId = SessionManager.currentGroupId();
                SessionManager.setCurrentGroupId(groupId);
                try {
                    detach(selected, replacement, progress);
                } finally {
                    // Restored in finally so later work is not filed under the creation group
                    // after a failure.
                    SessionManager.setCurrentGroupId(currentGroupId);
                }
            } else {
                detach(selected, replacement, progress);
            }
        } finally {
            SessionManager.closeGroup();
        }
    }

    private FunctionDto getSelected(int functionId) {
        FunctionDto selected = functionCacheManager.get(functionId);
        if (selected == null) {
            throw new OblevikRuntimeException("Function not found in cache manager: " + functionId);
        }
        // A function without a region has nothing to detach from, so this is treated as an illegal
        // state.
        if (selected.getRegion() == null) {
            throw new OblevikRuntimeException("Illegal state: function without region passed to detach: " + functionId);
        }
        return selected;
    }

    private void detach(FunctionDto selected, FunctionDto replacement, ProcessProgressListener progress) {
        log.info("starting function region detach, fid={}", selected.getId());
        ProcessProgressListener listener = progress != null ? progress : new LoggingProgressListener();
        // Copied so the loop walks a fixed list taken before any revert or delete runs.
        Collection<FunctionDto> heads = new ArrayList<>(functionCacheManager.getGroup(selected.getCode()).getHeads());
        // The extra step is the final save; for example 3 heads give a total of 4, with positions
        // 1 to 3 for the deletes and 4 for the add.
        listener.setHeadTotal(heads.size() + 1);

        // Session changes of the code are reverted before any head is marked for delete.
        for (WorkSessionElement local : getFromSession(selected)) {
            functionManager.revert(local);
        }

        int current = 0;
        for (FunctionDto head : heads) {
            current++;
            listener.processHeadPosition(current,
                    message("parametrization.region.delete_object", head.getCode(), head.getRegionString()));
            functionManager.markFunctionToDelete(head.getId());
        }

        FunctionDto p = replacement;
        // Without a replacement, a copy of the selected function is saved with its region cleared
        // and its id set to 0 instead of the selected id.
        if (p == null) {
            p = selected.copy();
            p.clearRegion();
            p.setId(0);
        }
        current++;
        listener.processHeadPosition(current, message("parametrization.region.add_object", p.getCode(),
                message("parametrization.region.no_region")));
        // The returned id is used only for the log line.
        int id = functionManager.createOrUpdateFunction(p, false, p.getProfileCode(), true);
        listener.processIsFinished(message("parametrization.region.detach_finished"));
        log.info("function region detach finished, new fid={}", id);
    }

    /**
     * Elements of the function's code in its (open) work session.
     */
    private List<WorkSessionElement> getFromSession(FunctionDto selected) {
        // A session id of 0 or less, a missing session, or a session that is not OPEN gives an
        // empty list, so nothing is reverted.
        int sid = selected.getSessionId();
        if (sid > 0) {
            WorkSession session = workSessionService.get(sid);
            if (session != null && session.getStatus() == WorkSessionStatus.OPEN) {
                // Elements are looked up by type and code, not by the selected id.
                return session.findElements(selected.getMpElementType(), null, selected.getCode());
            }
        }
        return List.of();
    }
}
