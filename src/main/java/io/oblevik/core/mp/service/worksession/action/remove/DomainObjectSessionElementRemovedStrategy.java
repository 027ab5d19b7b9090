/*
 * When a DOMAIN_OBJECT element is removed from a work session, deletes that session's pending
 * actions that target the element's collection or the collection's type. The element is loaded by
 * id, and if none is found nothing is deleted. Both deletions are limited to the given session.
 */
package io.oblevik.core.mp.service.worksession.action.remove;

import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.dao.WorkSessionActionDao;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
class DomainObjectSessionElementRemovedStrategy implements SessionElementRemovedStrategy {

    private final DomainElementDao domainElementDao;
    private final WorkSessionActionDao workSessionActionDao;

    @Override
    public void process(WorkSessionJPA workSession, WorkSessionElementJPA workSessionElement) {
        log.debug("Processing workSessionElement: {} removed from session.", workSessionElement);

        int elementId = workSessionElement.getElementId();
        DomainElement domainElement = domainElementDao.findComplete(elementId);
        // A missing element ends processing quietly and leaves any actions for its collection in
        // place.
        if (Objects.isNull(domainElement)) {
            return;
        }

        DomainTypeCollection collection = domainElement.getCollection();

        log.debug("Trying to remove any workSessionAction for domainTypeCollection with id {}", collection.getId());
        // Actions may target either the collection or its type, so both ids are cleared, each time
        // passing the session so that only this session's actions are removed.
        workSessionActionDao.deleteByObjectId(collection.getId(), workSession);

        DomainType collectionType = collection.getCollectionType();
        log.debug("Trying to remove any workSessionAction for collectionType with id {}", collectionType.getId());
        workSessionActionDao.deleteByObjectId(collectionType.getId(), workSession);
    }

    @Override
    public boolean applies(WorkSessionElementJPA workSessionElement) {
        // Because the comparison uses ==, a null element type yields false rather than throwing.
        return MpElementType.DOMAIN_OBJECT == workSessionElement.getType();
    }
}
