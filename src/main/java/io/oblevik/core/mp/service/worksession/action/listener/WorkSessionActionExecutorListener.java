/*
 * Reacts to each work session update reported by WorkSessionStateManager by loading that session's
 * stored WorkSessionActions and handing them, split by type, to one of two injected strategies.
 * The bean registers itself with the manager after construction and unregisters before
 * destruction, so callbacks arrive only while it lives. For each update the actions are read once.
 * DELETE_DOMAIN_TYPE actions then go to the first strategy and DELETE_DOMAIN_TYPE_COLLECTION
 * actions to the second, in that order, and actions of any other type reach neither.
 */
package io.oblevik.core.mp.service.worksession.action.listener;

import io.oblevik.core.domain.mp.worksession.WorkSessionAction;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.dao.WorkSessionActionDao;
import io.oblevik.core.mp.service.worksession.WorkSessionStateListener;
import io.oblevik.core.mp.service.worksession.WorkSessionStateManager;
import io.oblevik.core.mp.service.worksession.action.WorkSessionActionUtils;
import io.oblevik.core.mp.service.worksession.action.listener.strategy.WorkSessionActionStrategy;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static io.oblevik.core.domain.mp.worksession.WorkSessionActionType.DELETE_DOMAIN_TYPE;
import static io.oblevik.core.domain.mp.worksession.WorkSessionActionType.DELETE_DOMAIN_TYPE_COLLECTION;

@Slf4j
@Component
class WorkSessionActionExecutorListener implements WorkSessionStateListener {

    private final WorkSessionStateManager sessionStateManager;
    private final WorkSessionActionDao workSessionActionDao;

    private final WorkSessionActionStrategy deleteDomainTypeActionStrategy;
    private final WorkSessionActionStrategy deleteDomainTypeCollectionActionStrategy;

    public WorkSessionActionExecutorListener(WorkSessionStateManager sessionStateManager, WorkSessionActionDao workSessionActionDao,
                                             @Qualifier("deleteDomainTypeActionStrategy") WorkSessionActionStrategy deleteDomainTypeActionStrategy,
                                             @Qualifier("deleteDomainTypeCollectionActionStrategy") WorkSessionActionStrategy deleteDomainTypeCollectionActionStrategy) {
        this.sessionStateManager = sessionStateManager;
        this.workSessionActionDao = workSessionActionDao;
        this.deleteDomainTypeActionStrategy = deleteDomainTypeActionStrategy;
        this.deleteDomainTypeCollectionActionStrategy = deleteDomainTypeCollectionActionStrategy;
    }

    /**
     * Registering in a PostConstruct hook rather than in the constructor means the manager is only
     * handed this bean once construction has completed.
     */
    @PostConstruct
    void init() {
        sessionStateManager.registerStateListener(this);
    }

    /**
     * Unregistering on shutdown stops the manager from calling back into a destroyed bean.
     */
    @PreDestroy
    void clear() {
        sessionStateManager.unregisterStateListener(this);
    }

    /**
     * Reads the session's actions once and shares that list with both helpers; a null or empty
     * result returns early, so neither strategy is called for a session without actions.
     */
    @Override
    public void workSessionUpdated(WorkSession workSession) {
        List<WorkSessionAction> workSessionActions = workSessionActionDao.findByWorkSessionId(workSession.getId());
        if (CollectionUtils.isEmpty(workSessionActions)) {
            log.debug("No WorkSessionActions for workSessionId {}. Skipping", workSession.getId());
            return;
        }

        executeDeleteDomainTypeActions(workSessionActions, workSession);
        executeDeleteDomainTypeCollectionActions(workSessionActions, workSession);
    }

    /**
     * Filters the shared list to DELETE_DOMAIN_TYPE through WorkSessionActionUtils.getByType and
     * calls the strategy only when a match remains; for example, two such actions plus one
     * collection action pass just the two.
     */
    private void executeDeleteDomainTypeActions(List<WorkSessionAction> workSessionActions, WorkSession workSession) {

        List<WorkSessionAction> deleteDomainTypeActions = WorkSessionActionUtils.getByType(workSessionActions, DELETE_DOMAIN_TYPE);
        if (CollectionUtils.isEmpty(deleteDomainTypeActions)) {
            log.debug("No WorkSessionActions with type {} for workSessionId {}. Skipping", DELETE_DOMAIN_TYPE.name(), workSession.getId());
            return;
        }

        deleteDomainTypeActionStrategy.execute(deleteDomainTypeActions, workSession);
    }

    /**
     * Same pattern for DELETE_DOMAIN_TYPE_COLLECTION, always run after the domain type helper
     * within one update.
     */
    private void executeDeleteDomainTypeCollectionActions(List<WorkSessionAction> workSessionActions, WorkSession workSession) {

        List<WorkSessionAction> deleteDomainTypeCollectionActions = WorkSessionActionUtils.getByType(workSessionActions, DELETE_DOMAIN_TYPE_COLLECTION);
        if (CollectionUtils.isEmpty(deleteDomainTypeCollectionActions)) {
            log.debug("No WorkSessionActions with type {} for workSessionId {}. Skipping", DELETE_DOMAIN_TYPE_COLLECTION.name(), workSession.getId());
            return;
        }

        deleteDomainTypeCollectionActionStrategy.execute(deleteDomainTypeCollectionActions, workSession);
    }

}
