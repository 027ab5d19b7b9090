/*
 * Static helpers for lists of work session actions: one extracts their object ids, the other keeps
 * the actions of one type. Each returns a new list in input order.
 */
package io.oblevik.core.mp.service.worksession.action;

import io.oblevik.core.domain.mp.worksession.WorkSessionAction;
import io.oblevik.core.domain.mp.worksession.WorkSessionActionType;

import java.util.List;
import java.util.stream.Collectors;

public final class WorkSessionActionUtils {

    /**
     * One entry per action, in the same order, with duplicates kept.
     */
    public static List<Integer> getObjectsIs(List<WorkSessionAction> workSessionActions) {
        return workSessionActions
            .stream()
            .map(WorkSessionAction::getObjectId)
            .collect(Collectors.toList());
    }

    public static List<WorkSessionAction> getByType(
        List<WorkSessionAction> actions,
        WorkSessionActionType type
    ) {
        return actions
            .stream()
            .filter(action -> action.getType() == type)
            .collect(Collectors.toList());
    }

}
