/*
 * Decides to process without asking the user. When a handler has been set, it logs the sizes of
 * the three element collections and passes true to that handler. Without a handler the call does
 * nothing, so setHandler must be called first. needDetails always reports false.
 */
package io.oblevik.core.mp.service.worksession;

import io.oblevik.core.mp.api.dto.worksession.CohesionConflictElement;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

/**
 * Force process changed element without user interaction.
 *
 */
@Slf4j
public class ForceProcessChangedElementController implements ChangedElementController {
    private ProcessHandler handler;

    @Override
    public void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements,
                                              Collection<WorkSessionChangedElementDto> toRebaseElements,
                                              Collection<CohesionConflictElement> cohesionConflictElements) {
        if (handler != null) {
            // All three collections must be non-null, because their sizes are read for this log
            // line before the handler runs.
            log.info("Force processing, elements changed: {}, to rebase: {}, cohesion conflict elements: {}",
                    changedElements.size(), toRebaseElements.size(), cohesionConflictElements.size());
            handler.handleProcess(true);
        }
    }

    @Override
    public void setHandler(ProcessHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean needDetails() {
        return false;
    }
}
