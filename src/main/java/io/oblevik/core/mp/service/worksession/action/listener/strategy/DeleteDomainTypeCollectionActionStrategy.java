/*
 * Applies a work session's queued DELETE_DOMAIN_TYPE_COLLECTION actions. An OPEN session leaves
 * them in place. A PUBLISHED session first has the referenced collections marked archived in one
 * DAO call. Every status other than OPEN ends with the actions being deleted, whether or not
 * anything was archived.
 */
package io.oblevik.core.mp.service.worksession.action.listener.strategy;

import io.oblevik.core.dao.domain.DomainTypeCollectionDao;
import io.oblevik.core.domain.mp.worksession.WorkSessionAction;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.dao.WorkSessionActionDao;
import io.oblevik.core.mp.service.worksession.action.WorkSessionActionUtils;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import static io.oblevik.core.domain.mp.worksession.WorkSessionActionType.DELETE_DOMAIN_TYPE_COLLECTION;
import static io.oblevik.core.domain.mp.worksession.WorkSessionStatus.OPEN;
import static io.oblevik.core.domain.mp.worksession.WorkSessionStatus.PUBLISHED;

@Slf4j
@Component
@RequiredArgsConstructor
class DeleteDomainTypeCollectionActionStrategy implements WorkSessionActionStrategy {

    private final WorkSessionActionDao workSessionActionDao;
    private final DomainTypeCollectionDao domainTypeCollectionDao;

    /**
     * Follows the same status handling as the domain type strategy, but archives collections by id
     * directly instead of loading the entities first.
     */
    @Override
    public void execute(List<WorkSessionAction> workSessionActions, WorkSession workSession) {
        log.debug("Executing WorkSessionActions of type {}, for workSessionId {}", DELETE_DOMAIN_TYPE_COLLECTION.name(), workSession.getId());

        WorkSessionStatus sessionStatus = workSession.getStatus();
        if (sessionStatus == OPEN) {
            log.debug("Session opened. Skipping");
            return;
        }

        if (sessionStatus == PUBLISHED) {
            deleteDomainTypeCollection(workSessionActions);
        }

        log.info("Deleting WorkSessionActions with type {} for workSessionId {}", DELETE_DOMAIN_TYPE_COLLECTION.name(), workSession.getId());
        workSessionActionDao.deleteAll(workSessionActions);
    }

    /**
     * One Date supplies both the archive time and a "_"-prefixed millisecond suffix; for example,
     * a getTime of 2500 yields "_2500". The logged ids and the ids passed to the DAO are both
     * taken from the same action list.
     */
    private void deleteDomainTypeCollection(List<WorkSessionAction> workSessionActions) {
        Date date = new Date();
        List<Integer> objectsIs = WorkSessionActionUtils.getObjectsIs(workSessionActions);
        log.info("Deleting DomainTypeCollections with ids {}", objectsIs);
        domainTypeCollectionDao.markAllAsArchive(WorkSessionActionUtils.getObjectsIs(workSessionActions), date, "_" + date.getTime());
    }
}
