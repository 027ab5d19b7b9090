/*
 * Contract for deciding whether changed, to-rebase and cohesion-conflict elements should be
 * processed. The decision is passed to a handler registered beforehand through setHandler instead
 * of being returned, and needDetails tells the caller whether element details are wanted.
 */
package io.oblevik.core.mp.service.worksession;

import io.oblevik.core.mp.api.dto.worksession.CohesionConflictElement;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto;

import java.util.Collection;

/**
 * Controller for changed elements. Allows to control user interaction for changed elements.
 *
 */
public interface ChangedElementController {
    void setHandler(ProcessHandler handler);

    void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements,
                                       Collection<WorkSessionChangedElementDto> toRebaseElements,
                                       Collection<CohesionConflictElement> cohesionConflictElements);

    boolean needDetails();
}
