/*
 * Deletes domain type collections that the import marked as unused, except those still in use by
 * active domain elements; those are scheduled for deletion through the work session instead of
 * being archived at once. `visit` reads the collections from the import context and hands them to
 * a per-call `DomainTypeCollectionsDeleter`, then submits that worker's schedule set as
 * `DELETE_DOMAIN_TYPE_COLLECTION` actions. The worker first walks every active element of those
 * collections. For each one it moves the element's collection from its delete list to the schedule
 * set and removes the element unless the work session already holds it. Only collections left in
 * the delete list afterwards are archived.
 */
package io.oblevik.core.imports.domain.definition;

import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.domain.mp.worksession.WorkSessionActionType;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.DomainPostImportVisitor;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.service.converter.DomainElementConverter;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
@RequiredArgsConstructor
@Slf4j
public class DomainTypeCollectionDeletePostImportVisitor implements DomainPostImportVisitor {

    private final DomainElementDao domainElementDao;
    private final WorkSessionService workSessionService;
    private final DomainElementService domainElementService;
    private final DomainElementConverter domainElementConverter;
    private final DomainDefinitionWorkSessionActionSubmitter domainDefinitionWorkSessionActionSubmitter;

    /**
     * Field injection is used because the Lombok constructor only takes the final fields; it
     * serves only to re-attach collections before they are archived.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public void visit(@NotNull DomainImportContext domainImportContext) {
        List<DomainTypeCollection> domainTypeCollectionsToDelete = domainImportContext.getDomainTypeCollectionsToDelete();
        // `CollectionUtils.isEmpty` is true for both null and an empty list, so a context with no
        // list set does nothing here.
        if (CollectionUtils.isEmpty(domainTypeCollectionsToDelete)) {
            log.debug("No domain type collections to delete. skipping");
            return;
        }
        // The deleter keeps state for a single call and is created fresh each time, so nothing
        // carries over between imports.
        DomainTypeCollectionsDeleter domainTypeCollectionsDeleter = new DomainTypeCollectionsDeleter(domainImportContext, domainTypeCollectionsToDelete);
        domainTypeCollectionsDeleter.delete();

        Set<DomainTypeCollection> domainTypeCollectionsToScheduleDelete = domainTypeCollectionsDeleter.getDomainTypeCollectionsToScheduleDelete();
        domainDefinitionWorkSessionActionSubmitter.submit(domainTypeCollectionsToScheduleDelete, WorkSessionActionType.DELETE_DOMAIN_TYPE_COLLECTION);
    }

    private class DomainTypeCollectionsDeleter {
        private final DomainImportContext domainImportContext;
        /**
         * A private copy of the context's list; it shrinks as elements are found, and the
         * context's own list keeps all its entries.
         */
        private final List<DomainTypeCollection> domainTypeCollectionsToDelete = new LinkedList<>();

        @Getter
        private final Set<DomainTypeCollection> domainTypeCollectionsToScheduleDelete = new HashSet<>();

        private DomainTypeCollectionsDeleter(DomainImportContext domainImportContext, List<DomainTypeCollection> domainTypeCollectionsToDelete) {
            this.domainImportContext = domainImportContext;
            this.domainTypeCollectionsToDelete.addAll(domainTypeCollectionsToDelete);
        }

        /**
         * Elements must be handled first: that step removes the in-use collections from the delete
         * list, so the archive step only sees collections with no active elements.
         */
        private void delete() {
            deleteDomainElements();
            deleteDomainTypeCollections();
        }

        private void deleteDomainElements() {
            List<DomainElement> domainElementsToDelete = domainElementDao.findAllByActiveTypeCollections(domainTypeCollectionsToDelete);
            for (DomainElement domainElement : domainElementsToDelete) {
                deleteDomainElement(domainElement);
            }
        }

        private void deleteDomainElement(DomainElement domainElement) {
            Integer domainElementId = domainElement.getId();
            log.debug("Trying to delete DomainElement with id {}", domainElementId);
            DomainTypeCollection domainTypeCollection = domainElement.getCollection();

            log.debug("Adding DomainTypeCollection with id {} to schedule list and removing from delete list", domainTypeCollection.getId());
            // `LinkedList.remove` drops the first equal entry and quietly returns false if none is
            // left. For example, with collections A and B and elements e1 and e2 both in A, A is
            // scheduled and only B is archived.
            domainTypeCollectionsToDelete.remove(domainTypeCollection);
            domainTypeCollectionsToScheduleDelete.add(domainTypeCollection);

            // An existing `DOMAIN_OBJECT` work session entry for this element means its removal is
            // already pending, so the element is not removed a second time.
            WorkSessionElement element = workSessionService.findElementByBaseElementId(MpElementType.DOMAIN_OBJECT, domainElementId);
            if (element != null) {
                log.debug("DomainElement with id {} already deleted. Skipping", domainElementId);
                return;
            }

            log.debug("Removing DomainElement with id {}", domainElementId);
            DomainElementDto domainElementDtoToDelete = domainElementConverter.toCompleteDto(domainElement);
            // The service removes the full DTO under the import's profile code; the status counter
            // is only incremented when that call returns.
            domainElementService.remove(domainElementDtoToDelete, domainImportContext.getProfileCode());
            domainImportContext.getDomainImportStatus().incrementElementDeleted();
        }

        private void deleteDomainTypeCollections() {
            for (DomainTypeCollection domainTypeCollection : domainTypeCollectionsToDelete) {
                // `merge` returns the managed instance, so `archive` is called on that result; if
                // it were called on the detached list entry, the change would not be persisted.
                domainTypeCollection = entityManager.merge(domainTypeCollection);

                log.debug("Deleting DomainTypeCollection with id {}", domainTypeCollection.getId());
                domainTypeCollection.archive();
                domainImportContext.getDomainImportStatus().incrementTypesCollectionDeleted();
            }
        }
    }
}
