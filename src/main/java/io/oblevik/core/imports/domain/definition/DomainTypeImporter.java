/*
 * Synchronizes the stored domain types of one profile with a list of types parsed from XML, in a
 * single transaction. Stored types are loaded once into a code-keyed map that later steps both
 * read and update. Each XML type is matched, created or updated, saved and given its attributes.
 * Type collections are imported only after every type exists. Stored types the XML no longer
 * mentions can be queued for deletion, and some snapshot imports are refused.
 */
package io.oblevik.core.imports.domain.definition;

import io.oblevik.core.dao.domain.DomainProfileDao;
import io.oblevik.core.dao.domain.DomainTypeCollectionDao;
import io.oblevik.core.dao.domain.DomainTypeDao;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.domain.objects.TypeNature;
import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.ImportConfiguration;
import io.oblevik.core.imports.domain.xml.DomainComparator;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.ImportException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class DomainTypeImporter {
    private final DomainTypeDao domainTypeDao;
    private final DomainProfileDao domainProfileDao;
    private final DomainElementService domainElementService;
    private final DomainTypeCollectionDao domainTypeCollectionDao;
    private final DomainTypeAttributeImporter domainTypeAttributeImporter;
    private final DomainTypeCollectionImporter domainTypeCollectionImporter;

    /**
     * ImportException needs no throws clause here, so it is unchecked, and throwing it from this
     * transactional method rolls back the types saved below; the message is added to the status
     * first so it can still be reported.
     */
    @Transactional
    public void importTypes(DomainImportContext ctx, List<DomainType> domainTypes) {
        // Read before any save, so the final check sees the session state from before the import
        // started.
        boolean areElementsInOpenSessionBeforeImport = domainElementService.areElementsInOpenSessionFor(ctx.getProfileCode());
        // Collectors.toMap rejects duplicate keys, so two stored types sharing a code in the
        // profile make the import fail here with an IllegalStateException.
        Map<String, io.oblevik.core.domain.objects.DomainType> all = findAllByCode(ctx.getProfileCode());
        // Shrinks as XML types are matched; what remains are the stored types that the XML does
        // not mention.
        Map<String, io.oblevik.core.domain.objects.DomainType> allButInXml = new HashMap<>(all);

        DomainImportStatus domainImportStatus = ctx.getDomainImportStatus();

        for (DomainType xmlType : domainTypes) {
            ctx.notifyNextElement(xmlType.getCode());
            domainImportStatus.incrementType();
            io.oblevik.core.domain.objects.DomainType domainType = createOrUpdate(all, xmlType, ctx);
            // Saved and given attributes even when the comparator found the type unchanged.
            domainTypeDao.save(domainType);
            domainTypeAttributeImporter.importAttributes(xmlType, domainType, ctx);

            // Keeps the map current so a later XML type with the same code reuses this instance,
            // and so the collection pass below finds newly created types too.
            all.put(xmlType.getCode(), domainType);
            // Removal is by identity, not by key: if stored root BASE was taken over by XML root
            // MAIN, the entry under BASE goes here and the old root is not queued for deletion.
            allButInXml.values().removeIf(type -> type == domainType);
        }

        for (DomainType xmlType : domainTypes) {
            importTypeCollection(xmlType, ctx, all.get(xmlType.getCode()), all);
        }

        ImportConfiguration configuration = ctx.getImportConfiguration();

        if (configuration.isDeleteUnused()) {
            ctx.addAllDomainTypesToDelete(allButInXml.values());
            if (!configuration.isDeleteRoot()) {
                // Filters the whole deletion list held by the context, so no root type stays
                // queued, whatever added it.
                ctx.getDomainTypesToDelete().removeIf(io.oblevik.core.domain.objects.DomainType::isRootType);
            }
        }

        // Refused only when all four hold: unused items are deleted, the import is a snapshot,
        // attribute deletions are queued, and elements were in an open session beforehand.
        if (configuration.isDeleteUnused() && configuration.isSnapshotImport()
                && !ctx.getDomainTypeAttributesToDelete().isEmpty() && areElementsInOpenSessionBeforeImport) {

            String removeUnusedMsg = Messages.message("domain.import.openSession.removeUnused.message");
            ctx.getDomainImportStatus().addMessage("DEFINITION", removeUnusedMsg);
            throw new ImportException(removeUnusedMsg);
        }
    }

    /**
     * Returns the entity to save for one XML type and counts it in the status as created, modified
     * or the same; only a modified type gets a message.
     */
    private io.oblevik.core.domain.objects.DomainType createOrUpdate(Map<String, io.oblevik.core.domain.objects.DomainType> allTypes, DomainType xmlDomainType,
                                                                    DomainImportContext ctx) {
        io.oblevik.core.domain.objects.DomainType domainType = allTypes.get(xmlDomainType.getCode());

        if (domainType == null) {
            // an imported root type takes over the existing root, whatever its code
            if (xmlDomainType.isRootType()) {
                // If several stored types are root, the first the map yields is taken, and its
                // code is then overwritten with the XML code.
                Optional<io.oblevik.core.domain.objects.DomainType> potentialRoot = findRoot(allTypes);

                if (potentialRoot.isPresent()) {
                    io.oblevik.core.domain.objects.DomainType root = potentialRoot.get();
                    return update(xmlDomainType, ctx, root);
                }
            }

            domainType = new io.oblevik.core.domain.objects.DomainType();
            update(domainType, xmlDomainType, ctx);
            ctx.getDomainImportStatus().incrementTypeCreated();

            return domainType;
        }

        if (!DomainComparator.isEquals(domainType, xmlDomainType)) {
            return update(xmlDomainType, ctx, domainType);
        }

        ctx.getDomainImportStatus().incrementTypeTheSame();

        return domainType;
    }

    private io.oblevik.core.domain.objects.DomainType update(DomainType xmlDomainType, DomainImportContext ctx, io.oblevik.core.domain.objects.DomainType domainType) {
        update(domainType, xmlDomainType, ctx);
        ctx.getDomainImportStatus().addMessage(Messages.message("domain.import.typeScope"), xmlDomainType.getCode());
        ctx.getDomainImportStatus().incrementTypeModified();
        return domainType;
    }

    private void update(io.oblevik.core.domain.objects.DomainType domainType, DomainType xmlDomainType, DomainImportContext domainImportContext) {
        String profileCode = domainImportContext.getProfileCode();
        domainType.setCode(xmlDomainType.getCode());
        domainType.setName(xmlDomainType.getName());
        domainType.setDescription(xmlDomainType.getDescription());
        // The profile is looked up on every update; a profile code with no stored profile stops
        // the import.
        domainType.setProfile(domainProfileDao.findById(profileCode).orElseThrow(() -> new OblevikIllegalStateException("Missing profile with code: " + profileCode)));
        domainType.setRootType(xmlDomainType.isRootType());

        if(xmlDomainType.getTypeNature() != null){
            // The XML enum maps to the domain enum by constant name, so a name the domain enum
            // lacks makes valueOf throw IllegalArgumentException; a missing nature clears any
            // stored one.
            domainType.setTypeNature(TypeNature.valueOf(xmlDomainType.getTypeNature().name()));
        }else {
            domainType.setTypeNature(null);
        }
    }

    private void importTypeCollection(DomainType xmlType, DomainImportContext context, io.oblevik.core.domain.objects.DomainType domainType,
                                      Map<String, io.oblevik.core.domain.objects.DomainType> types) {
        // A null list means the XML gives no collections for this type, so all its non-archived
        // collections are queued for deletion; an empty list still goes to the collection
        // importer.
        if (xmlType.getTypeCollections() == null) {
            List<DomainTypeCollection> domainCollectionTypesToDelete = domainTypeCollectionDao.findAllByTypeAndArchiveFalse(domainType);
            context.addAllDomainTypeCollectionsToDelete(domainCollectionTypesToDelete);
            return;
        }
        domainTypeCollectionImporter.importTypeCollection(xmlType.getTypeCollections(), context, domainType, types);
    }

    private Map<String, io.oblevik.core.domain.objects.DomainType> findAllByCode(String profileCode) {
        return domainTypeDao
                .findAllEntityByProfile(profileCode)
                .stream()
                .collect(Collectors.toMap(io.oblevik.core.domain.objects.DomainType::getCode, Function.identity()));
    }

    private static Optional<io.oblevik.core.domain.objects.DomainType> findRoot(Map<String, io.oblevik.core.domain.objects.DomainType> allTypes) {
        return allTypes
                .values()
                .stream()
                .filter(io.oblevik.core.domain.objects.DomainType::isRootType)
                .findFirst();
    }
}
