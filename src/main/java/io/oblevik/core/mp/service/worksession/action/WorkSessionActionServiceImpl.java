/*
 * Handles the removal of a work session element by passing it to the first injected removal
 * strategy whose applies check accepts it. If none accepts it, nothing is done. The strategy runs
 * inside this method's transaction.
 */
package io.oblevik.core.mp.service.worksession.action;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.mp.service.worksession.action.remove.SessionElementRemovedStrategy;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
class WorkSessionActionServiceImpl implements WorkSessionActionService {

    /**
     * Spring injects every SessionElementRemovedStrategy bean. Because findFirst stops at the
     * first match, the list order decides which strategy runs when several apply.
     */
    private final List<SessionElementRemovedStrategy> workSessionActionRemoveStrategies;

    @Override
    @Transactional
    public void processElementRemoved(WorkSessionJPA workSession, WorkSessionElementJPA sessionElement) {
        workSessionActionRemoveStrategies.stream()
            .filter(strategy -> strategy.applies(sessionElement))
            .findFirst()
            .ifPresent(strategy -> strategy.process(workSession, sessionElement));
    }
}
