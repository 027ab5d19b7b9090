/*
 * Reconciles the references of one domain element between the imported XML and the references
 * already held in the element's reference import context. process skips the element when
 * isNothingToImport holds, or deletes every reference when areAllElementsToDelete holds. Otherwise
 * doImport keys the existing references, sorts each XML reference into new, changed or same, and
 * passes those buckets to the context. Leftover existing references are either counted as deleted
 * or copied back, depending on delete-unused. Every outcome is counted on the shared
 * DomainImportStatus, and process compares the modified-reference count around doImport to set the
 * context's difference flag.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.domain.configuration.DomainConfigurationImportContext.ElementKeyWrapper;
import io.oblevik.core.imports.domain.xml.DomainComparator;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.Reference;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
@Order(3)
class DomainElementReferenceImporter implements DomainConfigurationImporter {

    private final DomainElementReferenceFactory domainElementReferenceFactory;

    @Override
    public void process(@NotNull DomainElementImportContext domainElementImportContext) {
        String elementCode = domainElementImportContext.getElementCode();
        log.debug("Importing references for domain element {}", elementCode);

        boolean isDeleteUnused = domainElementImportContext.isDeleteUnused();
        DomainImportStatus domainImportStatus = domainElementImportContext.domainImportStatus();
        DomainConfigurationImportContext<DomainReferenceDto, Reference> ctx =
                domainElementImportContext.referencesImportContext();

        if (isNothingToImport(ctx, isDeleteUnused)) {
            log.debug("Xml does not have any reference for domain element {} to import and delete unused is not checked. Skipping",
                    elementCode);
            // Returning here leaves the context untouched, and setDifference is never called for
            // this element.
            return;
        }

        if (areAllElementsToDelete(ctx, isDeleteUnused)) {
            // The size is read before deleteAllElements, so the deleted count reflects the
            // references present beforehand; this path also returns without setting the difference
            // flag.
            int referencesCount = ctx.getElementsSize();
            domainImportStatus.addDeletedElementsReference(referencesCount);
            log.debug("Deleting all references (count {}) for domain element {}", referencesCount, elementCode);
            ctx.deleteAllElements();
            return;
        }

        int modifiedReferencesCountBeforeImport = domainImportStatus.countModifiedReferences();
        log.debug("Modified references for domain element {} before import: {}", elementCode, modifiedReferencesCountBeforeImport);

        doImport(ctx, domainElementImportContext, domainImportStatus, isDeleteUnused, elementCode);

        int modifiedReferencesCountAfterImport = domainImportStatus.countModifiedReferences();
        log.debug("Modified references for domain element {} after import: {}", elementCode, modifiedReferencesCountAfterImport);

        // The flag is true only when the modified-reference counter moved during doImport, for
        // example 4 before and 5 after; equal counts give false.
        ctx.setDifference(modifiedReferencesCountBeforeImport != modifiedReferencesCountAfterImport);
    }

    // CS:OFF ParameterNumber
    private void doImport(DomainConfigurationImportContext<DomainReferenceDto, Reference> ctx,
                          DomainElementImportContext domainElementImportContext,
                          DomainImportStatus domainImportStatus,
                          boolean isDeleteUnused,
                          String elementCode) {
        // Collectors.toMap builds a fresh map, so the removals below do not touch
        // ctx.getElements(). Two existing references with the same key would make toMap throw
        // IllegalStateException.
        Map<ElementKeyWrapper, DomainReferenceDto> allReferences = createReferencesMapping(ctx.getElements());
        List<DomainReferenceDto> sameReferences = new ArrayList<>();
        List<DomainReferenceDto> newReferences = new ArrayList<>();
        List<DomainReferenceDto> changedReferences = new ArrayList<>();
        ctx.getXmlElements().forEach(wrapper -> {
            Reference xmlReference = wrapper.xmlElement();
            String collectionTypeCode = wrapper.collectionTypeCode();

            // Counted once per XML reference, before it is classified.
            domainImportStatus.incrementElementsReference();

            DomainElement xmlElement = domainElementImportContext.xmlElement();
            DomainTypeCollectionDto collection =
                    getDomainTypeCollectionDto(domainElementImportContext, xmlElement, xmlReference);

            // The lookup key must match getElementCode: with collection id 12 and path "a/b" it is
            // "12-a/b", paired with the wrapper's collection type code.
            String referenceCode = collection.getId() + "-" + xmlReference.getPath();
            ElementKeyWrapper contextKey = new ElementKeyWrapper(collectionTypeCode, referenceCode);
            DomainReferenceDto reference = allReferences.get(contextKey);

            // A fresh DTO is built from the XML in every branch, so even unchanged references
            // reach the context as factory-built objects rather than the existing instances.
            DomainReferenceDto newReference = domainElementReferenceFactory.create(xmlReference, collection);
            if (Objects.isNull(reference)) {
                log.info("Adding new reference with path {} for domain element {}", newReference.getPath(), elementCode);
                newReferences.add(newReference);
                domainImportStatus.incrementElementsReferenceCreated();
            } else if (!DomainComparator.isEquals(reference, xmlReference)) {
                log.info("Reference with path {} for domain element {}", newReference.getPath(), elementCode);
                changedReferences.add(newReference);
                domainImportStatus.incrementElementsReferenceModified();
            } else {
                log.debug("Reference with path {} for domain element {} not changed", newReference.getPath(), elementCode);
                sameReferences.add(newReference);
                domainImportStatus.incrementElementReferenceTheSame();
            }

            // Removing each matched key leaves only the existing references absent from the XML. A
            // second XML reference with the same key then finds nothing and is counted as new.
            allReferences.remove(contextKey);
        });
        // With delete-unused, leftovers are only counted as deleted and are never passed to ctx.
        if (isDeleteUnused) {
            int referenceCount = allReferences.size();
            log.debug("Deleting extra attributes (count {}) for domain element {}", referenceCount, elementCode);
            domainImportStatus.addDeletedElementsReference(referenceCount);
        } else {
            addUnused(ctx, allReferences, elementCode, domainImportStatus);
        }
        // References are added in the order same, new, changed.
        ctx.addAll(sameReferences);
        ctx.addAll(newReferences);
        ctx.addAll(changedReferences);
    }

    private DomainTypeCollectionDto getDomainTypeCollectionDto(DomainElementImportContext domainElementImportContext,
                                                               DomainElement xmlElement,
                                                               Reference xmlReference) {
        return domainElementImportContext.params().getCollection(
                domainElementImportContext.xmlElement().getCollectionCode(), xmlElement.getCollectionTypeCode(),
                xmlReference.getCollectionCode(), xmlReference.getCollectionTypeCode());
    }

    private void addUnused(DomainConfigurationImportContext<DomainReferenceDto, Reference> ctx,
                           Map<ElementKeyWrapper, DomainReferenceDto> allReferences, String elementCode,
                           DomainImportStatus domainImportStatus) {
        // Each leftover is copied through DomainReferenceDto's copy constructor before being
        // re-added and counted as unchanged.
        allReferences
                .values().stream()
                .map(DomainReferenceDto::new)
                .forEach(referenceCopy -> {
                    log.debug("Reference with path {} for domain element {} not changed", referenceCopy.getPath(), elementCode);
                    ctx.add(referenceCopy);
                    domainImportStatus.incrementElementReferenceTheSame();
                });
    }

    private Map<ElementKeyWrapper, DomainReferenceDto> createReferencesMapping(Map<ElementKeyWrapper, DomainReferenceDto> references) {
        return references.values().stream()
                .collect(Collectors.toMap(ref -> new ElementKeyWrapper(ref.getCollectionCode(), getElementCode(ref)),
                        Function.identity()));
    }

    private String getElementCode(DomainReferenceDto ref) {
        return ref.getCollectionId() + "-" + ref.getPath();
    }
}
