/*
 * Reacts to work session status changes for domain objects. After construction it registers itself
 * with WorkSessionService for the DOMAIN_OBJECT element type. Each callback deletes the element on
 * REJECTED, promotes it on PUBLISHED and ignores every other status. Promotion makes the element
 * the head; if its copy source can still be found, the source loses head status and its children
 * move under the copy. The private helpers run inside the transaction opened for performOperation.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.service.worksession.WorkSessionElementListener;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.exception.OblevikIllegalStateException;

import jakarta.annotation.PostConstruct;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class DomainObjectWorkSessionElementListenerImpl implements WorkSessionElementListener {

    private final WorkSessionService workSessionService;
    private final DomainElementDao deDao;

    @PostConstruct
    public void registerAsListeners(){
            workSessionService.registerElementListener(MpElementType.DOMAIN_OBJECT, this);
    }

    @Transactional
    @Override
    public void performOperation(int workSessionId, int domElementId, WorkSessionStatus newStatus) {
        if (newStatus == WorkSessionStatus.REJECTED) {
            deleteObject(domElementId);
        } else if (newStatus == WorkSessionStatus.PUBLISHED) {
            publishObject(domElementId);
        }
    }

    private void deleteObject(int objectId) {
            log.debug("deleting domain object with id:{}", objectId);
            deDao.deleteById(objectId);
    }

    private void publishObject(int clonedObjectId) {
        log.debug("publishing domain object with id:{}", clonedObjectId);
        // A missing element stops the call with OblevikIllegalStateException. A missing source, by
        // contrast, is simply skipped in getClonedFrom.
        DomainElement clone = deDao.findById(clonedObjectId).orElseThrow(() -> new OblevikIllegalStateException("Domain element not found with id: " + clonedObjectId));
        Optional<DomainElement> clonedFrom = getClonedFrom(clone);
        clone.setHead(true);
        clone.touch();
        clonedFrom.ifPresent(base -> deactivateHeadAndChangeParent(clone, base));
    }

    private void deactivateHeadAndChangeParent(final DomainElement clone, final DomainElement base) {
        log.debug("deactivating previous head, changing parent in its children");
        base.setHead(false);
        base.touch();
        // Each child of the old head gets the copy as its parent, so after publishing the subtree
        // hangs from the new head; a source with no children only loses its head flag.
        for (DomainElement child: base.getChildren()
        ) {
            child.setParent(clone);
            child.touch();
        }
    }

    private Optional<DomainElement> getClonedFrom(final DomainElement object) {
        final Integer copyFromId = object.getCopyFromId();
        // With no copyFromId, or with an id that no longer resolves, publishing changes only the
        // element itself.
        if (copyFromId != null) {
           return deDao.findById(copyFromId);
        }
        return Optional.empty();
    }
}
