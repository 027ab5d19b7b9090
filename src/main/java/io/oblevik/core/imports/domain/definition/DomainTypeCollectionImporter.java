/*
 * Synchronises the type collections of one domain type with the collections listed in the import
 * XML. It loads the type's non-archived collections keyed by code. For each XML entry it creates a
 * collection, updates it or leaves it unchanged, saves it, and removes its code from the map. Any
 * codes still in the map afterwards exist in the database but not in the XML. When the import is
 * configured to delete unused entries, they are handed to the context for the delete visitor.
 */
package io.oblevik.core.imports.domain.definition;

import io.oblevik.core.dao.domain.DomainTypeCollectionDao;
import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.xml.DomainComparator;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainTypeCollections;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class DomainTypeCollectionImporter {

    private final DomainTypeCollectionDao domainTypeCollectionDao;

    /**
     * `types` maps type codes to types and is used to resolve each collection's target type.
     */
    void importTypeCollection(DomainTypeCollections domainTypeCollections, DomainImportContext ctx, DomainType domainType, Map<String, DomainType> types) {

        DomainImportStatus domainImportStatus = ctx.getDomainImportStatus();

        // `Collectors.toMap` throws `IllegalStateException` if two non-archived collections of the
        // type share a code.
        Map<String, DomainTypeCollection> all = findAllByType(domainType);
        for (io.oblevik.core.imports.xml.domain.DomainTypeCollection xmlDomainTypeCollection : domainTypeCollections.getTypeCollection()) {
            // Counts every XML entry, whichever branch of `createOrUpdate` it then takes.
            domainImportStatus.incrementTypeCollection();

            DomainTypeCollection domainTypeCollection = all.get(xmlDomainTypeCollection.getCode());
            domainTypeCollection = createOrUpdate(domainTypeCollection, xmlDomainTypeCollection, ctx, domainType, types);

            domainTypeCollectionDao.save(domainTypeCollection);
            // Removing the matched code is what leaves only the unmatched collections in the map
            // for the delete step.
            all.remove(xmlDomainTypeCollection.getCode());
        }
        // Without deleteUnused, collections that are missing from the XML stay active.
        if (ctx.getImportConfiguration().isDeleteUnused()) {
            ctx.addAllDomainTypeCollectionsToDelete(all.values());
        }
    }

    private Map<String, DomainTypeCollection> findAllByType(DomainType domainType) {
        return domainTypeCollectionDao.findAllByTypeAndArchiveFalse(domainType).stream().collect(Collectors.toMap(DomainTypeCollection::getCode, Function.identity()));
    }

    /**
     * A null lookup result means a new collection. A difference reported by `DomainComparator`
     * means an update plus a status message naming the code. Otherwise only the "same" counter
     * moves. Each branch increments exactly one of the created, modified or same counters.
     */
    private DomainTypeCollection createOrUpdate(DomainTypeCollection domainTypeCollection, io.oblevik.core.imports.xml.domain.DomainTypeCollection xmlDomainTypeCollection, DomainImportContext ctx, DomainType domainType, Map<String, DomainType> types) {
        if (Objects.isNull(domainTypeCollection)) {
            domainTypeCollection = new DomainTypeCollection();
            domainTypeCollection.setType(domainType);
            // `Map.get` gives null for a collection type code that is not in `types`, so the
            // collection type is then left null.
            domainTypeCollection.setCollectionType(types.get(xmlDomainTypeCollection.getCollectionTypeCode()));
            ctx.getDomainImportStatus().incrementTypesCollectionCreated();
            update(domainTypeCollection, xmlDomainTypeCollection, types);
        } else if (!DomainComparator.isEquals(domainTypeCollection, xmlDomainTypeCollection)) {
            update(domainTypeCollection, xmlDomainTypeCollection, types);
            ctx.getDomainImportStatus().addMessage(Messages.message("domain.import.subtypeScope"), xmlDomainTypeCollection.getCode());
            ctx.getDomainImportStatus().incrementTypesCollectionModified();
        } else {
            ctx.getDomainImportStatus().incrementTypeCollectionTheSame();
        }

        return domainTypeCollection;
    }

    private void update(DomainTypeCollection domainTypeCollection, io.oblevik.core.imports.xml.domain.DomainTypeCollection xmlDomainTypeCollection, Map<String, DomainType> types) {
        domainTypeCollection.setCode(xmlDomainTypeCollection.getCode());
        domainTypeCollection.setName(xmlDomainTypeCollection.getName());
        domainTypeCollection.setVisible(xmlDomainTypeCollection.isVisible());
        domainTypeCollection.setMultiple(xmlDomainTypeCollection.isMultiple());
        domainTypeCollection.setCollectionType(types.get(xmlDomainTypeCollection.getCollectionTypeCode()));
        // The order is only overwritten when the XML gives one; otherwise an existing collection
        // keeps its stored order.
        if (xmlDomainTypeCollection.getOrder() != null) {
            domainTypeCollection.setCollOrder(xmlDomainTypeCollection.getOrder().intValue());
        }
    }

}
