/*
 * Reconciles a domain element's extra attributes with the XML and carries @Order(2), after the
 * attribute importer's 1. Unlike that step it honours delete-unused. An empty XML with the option
 * off leaves the context untouched, and with the option on drops everything. Otherwise each XML
 * entry is classified as new, changed or the same. Stored entries absent from the XML are either
 * counted as deleted or copied over unchanged. Counts go to the shared status, and the difference
 * flag follows the modified counter.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.domain.configuration.DomainConfigurationImportContext.ElementKeyWrapper;
import io.oblevik.core.imports.domain.xml.DomainComparator;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainExtraAttribute;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
@Order(2)
class DomainElementExtraAttributeImporter implements DomainConfigurationImporter {

    private final DomainElementExtraAttributeFactory domainElementExtraAttributeFactory;

    @Override
    public void process(@NotNull DomainElementImportContext domainElementImportContext) {
        String elementCode = domainElementImportContext.getElementCode();
        log.debug("Importing extra attributes for domain element {}", elementCode);
        boolean isDeleteUnused = domainElementImportContext.isDeleteUnused();
        DomainImportStatus domainImportStatus = domainElementImportContext.domainImportStatus();
        var ctx = domainElementImportContext.extraAttributesImportContext();

        // Returns before touching ctx, so elementsAfterImport stays empty and the difference flag
        // keeps its earlier value.
        if (isNothingToImport(ctx, isDeleteUnused)) {
            log.debug("Xml does not have any extra attribute for domain element {} to import and delete unused is not checked. Skipping", elementCode);
            return;
        }

        // Also reached when nothing is stored; deleteAllElements then leaves the flag unset and
        // the status receives zero.
        if (areAllElementsToDelete(ctx, isDeleteUnused)) {
            int extraAttributesCount = ctx.getElementsSize();
            domainImportStatus.addDeletedElementsExtraAttr(extraAttributesCount);
            log.debug("Deleting all extra attributes (count {}) for domain element {}", extraAttributesCount, elementCode);
            ctx.deleteAllElements();
            return;
        }

        int modifiedExtraAttributesCountBeforeImport = domainImportStatus.countModifiedExtraAttributes();
        log.debug("Modified extra attributes for domain element {} before import: {}", elementCode, modifiedExtraAttributesCountBeforeImport);
        doImport(ctx, domainImportStatus, isDeleteUnused, elementCode);
        int modifiedExtraAttributesCountAfterImport = domainImportStatus.countModifiedExtraAttributes();
        log.debug("Modified extra attributes for domain element {} after import: {}", elementCode, modifiedExtraAttributesCountAfterImport);

        // Comparing the shared counter before and after isolates this element's modifications.
        ctx.setDifference(modifiedExtraAttributesCountBeforeImport != modifiedExtraAttributesCountAfterImport);
    }

    private void doImport(DomainConfigurationImportContext<DomainElementExtraAttrDto, DomainExtraAttribute> ctx,
                          DomainImportStatus domainImportStatus,
                          boolean isDeleteUnused,
                          String elementCode) {

        // A copy, so removing matched keys leaves the context's map intact, and whatever remains
        // afterwards is exactly the set of unused stored entries.
        HashMap<ElementKeyWrapper, DomainElementExtraAttrDto> allExtraAttributes = new HashMap<>(ctx.getElements());
        // Separate lists make the output grouped as same, new, then changed, whatever the XML
        // order.
        List<DomainElementExtraAttrDto> sameExtraAttributes = new ArrayList<>();
        List<DomainElementExtraAttrDto> newExtraAttributes = new ArrayList<>();
        List<DomainElementExtraAttrDto> changedExtraAttributes = new ArrayList<>();

        ctx.getXmlElements().forEach(wrapper -> {
            DomainExtraAttribute xmlExtraAttribute = wrapper.xmlElement();
            String collectionTypeCode = wrapper.collectionTypeCode();
            domainImportStatus.incrementElementExtraAttr();
            String extraAttributeCode = xmlExtraAttribute.getCode();
            ElementKeyWrapper contextKey = new ElementKeyWrapper(collectionTypeCode, extraAttributeCode);
            DomainElementExtraAttrDto extraAttribute = allExtraAttributes.get(contextKey);
            // The stored attribute is passed so that its id is reused; it is null for a new entry.
            DomainElementExtraAttrDto newAttribute = domainElementExtraAttributeFactory.create(xmlExtraAttribute, extraAttribute);
            if (Objects.isNull(extraAttribute)) {
                log.debug("Adding new extra attribute with value {} for domain element {}", newAttribute.getValue(), elementCode);
                newExtraAttributes.add(newAttribute);
                domainImportStatus.incrementElementsExtraAttrCreated();
            } else if (!DomainComparator.isEquals(extraAttribute, xmlExtraAttribute)) {
                log.debug("Changing extra attribute with value {} for domain element {}", newAttribute.getValue(), elementCode);
                changedExtraAttributes.add(newAttribute);
                domainImportStatus.incrementElementsExtraAttrModified();
            } else {
                log.debug("Extra attribute with value {} for domain element {} not changed", newAttribute.getValue(), elementCode);
                sameExtraAttributes.add(newAttribute);
                domainImportStatus.incrementElementExtraAttrTheSame();
            }
            // Removing the key means a duplicate XML entry with the same key is later classified
            // as new.
            allExtraAttributes.remove(contextKey);
        });
        // With deletion on, leftovers are only counted and never reach the output: 4 stored and 3
        // matched records 1 deletion.
        if (isDeleteUnused) {
            int extraAttributesCount = allExtraAttributes.size();
            log.debug("Deleting extra attributes (count {}) for domain element {}", extraAttributesCount, elementCode);
            domainImportStatus.addDeletedElementsExtraAttr(extraAttributesCount);
        } else {
            // Unused entries are added here, so they come before the same, new and changed groups
            // in the output.
            addUnused(ctx, allExtraAttributes, elementCode, domainImportStatus);
        }
        ctx.addAll(sameExtraAttributes);
        ctx.addAll(newExtraAttributes);
        ctx.addAll(changedExtraAttributes);
    }

    private void addUnused(DomainConfigurationImportContext<DomainElementExtraAttrDto, DomainExtraAttribute> ctx,
                           Map<ElementKeyWrapper, DomainElementExtraAttrDto> allExtraAttributes,
                           String elementCode,
                           DomainImportStatus domainImportStatus) {
        // Each leftover goes through DomainElementExtraAttrDto's constructor, so the output holds
        // new objects rather than the stored instances, and each one counts as unchanged.
        allExtraAttributes.values().stream()
            .map(DomainElementExtraAttrDto::new)
            .forEach(extraAttributeCopy -> {
                log.debug("Extra attribute with value {} for domain element {}, not changed", extraAttributeCopy.getValue(), elementCode);
                ctx.add(extraAttributeCopy);
                domainImportStatus.incrementElementExtraAttrTheSame();
            });
    }
}
