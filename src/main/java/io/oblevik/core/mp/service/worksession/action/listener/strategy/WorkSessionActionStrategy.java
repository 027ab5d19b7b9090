/*
 * Contract for handling a work session's actions of one type; the executor listener passes only
 * lists that are already filtered and non-empty.
 */
package io.oblevik.core.mp.service.worksession.action.listener.strategy;

import io.oblevik.core.domain.mp.worksession.WorkSessionAction;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;

import java.util.List;

public interface WorkSessionActionStrategy {
    void execute(List<WorkSessionAction> workSessionActions, WorkSession workSession);
}
