/*
 * Deletes domain types that the import marked as unused, together with the type collections,
 * attributes and active elements that depend on them. `visit` builds a per-call
 * `DomainTypesDeleter` from the context's type list. It treats the context's collection delete
 * list as already handled. After the deleter runs, `visit` submits the scheduled collections and
 * then the scheduled types as work session actions. The deleter runs four steps in a fixed order.
 * The element step pulls every type that still has active elements out of the delete list and into
 * the schedule set. The collection, attribute and type steps then act only on the types that
 * remain.
 */
package io.oblevik.core.imports.domain.definition;

import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.dao.domain.DomainTypeAttributeDao;
import io.oblevik.core.dao.domain.DomainTypeCollectionDao;
import io.oblevik.core.domain.mp.worksession.WorkSessionActionType;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainType;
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
import jakarta.transaction.Transactional;

import java.util.Date;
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
@Order(3)
@RequiredArgsConstructor
@Slf4j
class DomainTypeDeletePostImportVisitor implements DomainPostImportVisitor {

    private final DomainElementDao domainElementDao;
    private final WorkSessionService workSessionService;
    private final DomainElementService domainElementService;
    private final DomainElementConverter domainElementConverter;
    private final DomainTypeAttributeDao domainTypeAttributeDao;
    private final DomainTypeCollectionDao domainTypeCollectionDao;
    private final DomainDefinitionWorkSessionActionSubmitter domainDefinitionWorkSessionActionSubmitter;

    /**
     * Field injection is used because the Lombok constructor only takes the final fields; it is
     * used to re-attach types before they are archived.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional
    public void visit(DomainImportContext domainImportContext) {
        List<DomainType> domainTypesToDelete = domainImportContext.getDomainTypesToDelete();
        if (CollectionUtils.isEmpty(domainTypesToDelete)) {
            log.debug("No domain type to delete. skipping");
            return;
        }

        DomainTypesDeleter domainTypesDeleter = new DomainTypesDeleter(domainImportContext, domainTypesToDelete,
                                                                       domainImportContext.getDomainTypeCollectionsToDelete());
        domainTypesDeleter.delete();

        Set<DomainTypeCollection> domainTypeCollectionsToScheduleDelete = domainTypesDeleter.getDomainTypeCollectionsToScheduleDelete();
        domainDefinitionWorkSessionActionSubmitter.submit(domainTypeCollectionsToScheduleDelete, WorkSessionActionType.DELETE_DOMAIN_TYPE_COLLECTION);

        Set<DomainType> domainTypesToScheduleDelete = domainTypesDeleter.getDomainTypesToScheduleDelete();
        domainDefinitionWorkSessionActionSubmitter.submit(domainTypesToScheduleDelete, WorkSessionActionType.DELETE_DOMAIN_TYPE);
    }

    private class DomainTypesDeleter {
        private final DomainImportContext domainImportContext;
        private final List<DomainType> domainTypesToDelete;
        /**
         * A set, so a collection named several times in the context is stored once.
         */
        private final Set<DomainTypeCollection> domainTypeCollectionsAlreadyDeleted = new HashSet<>();

        @Getter
        private final Set<DomainType> domainTypesToScheduleDelete = new HashSet<>();

        @Getter
        private final Set<DomainTypeCollection> domainTypeCollectionsToScheduleDelete = new HashSet<>();

        private DomainTypesDeleter(DomainImportContext domainImportContext, List<DomainType> domainTypesToDelete, List<DomainTypeCollection> domainTypeCollectionsAlreadyDeleted) {
            this.domainImportContext = domainImportContext;
            // Copied so that removals during the element step leave the context's list unchanged.
            this.domainTypesToDelete = new LinkedList<>(domainTypesToDelete);
            this.domainTypeCollectionsAlreadyDeleted.addAll(domainTypeCollectionsAlreadyDeleted);
        }

        /**
         * The element step must come first, because it prunes `domainTypesToDelete`, and the
         * collection query, attribute archive and type archive all read the pruned list.
         */
        private void delete() {
            deleteDomainElements();
            deleteDomainTypeCollections();
            deleteDomainAttributes();
            deleteDomainTypes();
        }

        private void deleteDomainElements() {
            List<DomainElement> domainElementsToDelete = domainElementDao.findAllByActiveDomainTypes(domainTypesToDelete);
            for (DomainElement domainElement : domainElementsToDelete) {
                deleteDomainElement(domainElement);
            }
        }

        private void deleteDomainElement(DomainElement domainElement) {
            Integer domainElementId = domainElement.getId();
            log.debug("Trying to delete DomainElement with id {}", domainElementId);
            DomainTypeCollection domainTypeCollection = domainElement.getCollection();

            DomainType domainType = domainTypeCollection.getType();
            // The owning type is scheduled only if it was still in the delete list, so a type seen
            // through several elements is moved once.
            if (domainTypesToDelete.remove(domainType)) {
                log.debug("Adding DomainType with id {} to schedule list and removing from delete list", domainType.getId());
                domainTypesToScheduleDelete.add(domainType);
            }

            DomainType collectionType = domainTypeCollection.getCollectionType();
            log.debug("Adding DomainType with id {} to schedule list and removing from delete list", collectionType.getId());
            // The collection's target type is added to the schedule set whether or not this
            // removal found it in the delete list.
            domainTypesToDelete.remove(collectionType);
            domainTypesToScheduleDelete.add(collectionType);

            // Returning here also skips removing the element, because its collection was already
            // handled.
            if (domainTypeCollectionsAlreadyDeleted.contains(domainTypeCollection)) {
                log.debug("DomainTypeCollection with id {} already deleted. Skipping.", domainTypeCollection.getId());
                return;
            }

            log.debug("Adding DomainTypeCollection with id {} to schedule list", domainTypeCollection.getId());
            domainTypeCollectionsToScheduleDelete.add(domainTypeCollection);

            // An existing `DOMAIN_OBJECT` work session entry means the element's removal is
            // already pending.
            WorkSessionElement element = workSessionService.findElementByBaseElementId(MpElementType.DOMAIN_OBJECT, domainElement.getId());
            if (element != null) {
                log.debug("DomainElement with id {} already deleted. Skipping", domainElementId);
                return;
            }

            log.debug("Removing DomainElement with id {}", domainElementId);
            DomainElementDto domainElementDtoToDelete = domainElementConverter.toCompleteDto(domainElement);
            domainElementService.remove(domainElementDtoToDelete, domainImportContext.getProfileCode());
            domainImportContext.getDomainImportStatus().incrementElementDeleted();
        }

        private void deleteDomainTypeCollections() {
            // The query uses the pruned list, so it finds only collections that point at types
            // with no active elements.
            List<DomainTypeCollection> domainTypeCollectionsToDelete = domainTypeCollectionDao.findAllByCollectionTypeInAndArchiveFalse(domainTypesToDelete);
            for (DomainTypeCollection domainTypeCollection : domainTypeCollectionsToDelete) {
                // Collections scheduled during the element step, or handled by the collection
                // visitor, are neither archived nor counted here.
                if (domainTypeCollectionsToScheduleDelete.contains(domainTypeCollection) || domainTypeCollectionsAlreadyDeleted.contains(domainTypeCollection)) {
                    log.debug("DomainTypeCollection with id {} already deleted. Skipping.", domainTypeCollection.getId());
                    continue;
                }
                log.debug("Deleting DomainTypeCollection with id {}", domainTypeCollection.getId());
                domainTypeCollection.archive();
                domainImportContext.getDomainImportStatus().incrementTypesCollectionDeleted();
            }
        }

        private void deleteDomainTypes() {
            for (DomainType domainType : domainTypesToDelete) {
                // `merge` returns the managed copy, so `archive` is called on that copy and the
                // change is persisted.
                domainType = entityManager.merge(domainType);

                log.debug("Deleting DomainType with id {}", domainType.getId());
                domainType.archive();
                domainImportContext.getDomainImportStatus().incrementTypeDeleted();
            }
        }

        private void deleteDomainAttributes() {
            // The list can be empty after pruning; in that case the DAO is not called and no count
            // is added.
            if (CollectionUtils.isNotEmpty(domainTypesToDelete)) {
                Date date = new Date();
                // The suffix is the millisecond timestamp of the same `Date` passed as the first
                // argument; for example, `getTime()` 1234 gives "_1234". The returned row count is
                // added to the status.
                int deletedDomainAttributeCount = domainTypeAttributeDao.markAsArchivedByTypes(domainTypesToDelete, date, "_" + date.getTime());
                domainImportContext.getDomainImportStatus().addDeletedTypesAttributes(deletedDomainAttributeCount);
            }
        }
    }
}
