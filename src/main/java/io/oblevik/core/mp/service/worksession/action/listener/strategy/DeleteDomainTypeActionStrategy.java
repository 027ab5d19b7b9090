/*
 * Applies a work session's queued DELETE_DOMAIN_TYPE actions according to the session status.
 * While the session is OPEN nothing happens and the actions stay stored. Once it is PUBLISHED, the
 * referenced DomainTypes are archived together with their attributes, and then the actions are
 * deleted. For any other status the actions are deleted without touching the types.
 */
package io.oblevik.core.mp.service.worksession.action.listener.strategy;

import io.oblevik.core.dao.domain.DomainTypeAttributeDao;
import io.oblevik.core.dao.domain.DomainTypeDao;
import io.oblevik.core.domain.mp.worksession.WorkSessionAction;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.dao.WorkSessionActionDao;
import io.oblevik.core.mp.service.worksession.action.WorkSessionActionUtils;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

import static io.oblevik.core.domain.mp.worksession.WorkSessionActionType.DELETE_DOMAIN_TYPE;
import static io.oblevik.core.domain.mp.worksession.WorkSessionStatus.OPEN;
import static io.oblevik.core.domain.mp.worksession.WorkSessionStatus.PUBLISHED;

@Slf4j
@Component
@RequiredArgsConstructor
class DeleteDomainTypeActionStrategy implements WorkSessionActionStrategy {

    private final DomainTypeDao domainTypeDao;
    private final WorkSessionActionDao workSessionActionDao;
    private final DomainTypeAttributeDao domainTypeAttributeDao;

    @Override
    public void execute(List<WorkSessionAction> workSessionActions, WorkSession workSession) {
        log.debug("Executing WorkSessionActions of type {}, for workSessionId {}", DELETE_DOMAIN_TYPE.name(), workSession.getId());

        WorkSessionStatus sessionStatus = workSession.getStatus();
        if (sessionStatus == OPEN) {
            log.debug("Session opened. Skipping");
            return;
        }

        if (sessionStatus == PUBLISHED) {
            deleteDomainType(workSessionActions);
        }

        log.info("Deleting WorkSessionActions with type {} for workSessionId {}", DELETE_DOMAIN_TYPE.name(), workSession.getId());
        // Runs after the archive step, so on PUBLISHED the actions are dropped only once the
        // archive calls have returned without throwing.
        workSessionActionDao.deleteAll(workSessionActions);
    }

    /**
     * Loads the DomainTypes whose ids come from WorkSessionActionUtils.getObjectsIs and calls
     * archive on each loaded entity; ids that match no row just yield fewer types.
     */
    private void deleteDomainType(List<WorkSessionAction> workSessionActions) {
        List<Integer> objectsIs = WorkSessionActionUtils.getObjectsIs(workSessionActions);
        log.info("Deleting DomainTypes with ids {} and theirs attributes", objectsIs);

        List<DomainType> domainTypes = domainTypeDao.findAllById(objectsIs);
        domainTypes.forEach(DomainType::archive);

        deleteDomainTypeAttributes(domainTypes);
    }

    /**
     * Skips the DAO when no types were loaded. One Date supplies both the archive time and the
     * suffix, so a getTime of 1000 gives the suffix "_1000" and the two values agree.
     */
    private void deleteDomainTypeAttributes(List<DomainType> domainTypes) {
        if (CollectionUtils.isNotEmpty(domainTypes)) {
            Date date = new Date();
            domainTypeAttributeDao.markAsArchivedByTypes(domainTypes, date, "_" + date.getTime());
        }
    }
}
