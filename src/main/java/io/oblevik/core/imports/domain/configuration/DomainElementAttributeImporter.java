/*
 * Reconciles a domain element's attributes with the XML and carries @Order(1), ahead of the
 * extra-attribute importer's 2. The output list is rebuilt from the XML entries, and every outcome
 * is counted in the shared import status. This step ignores the delete-unused option: an empty XML
 * removes all stored attributes. Stored attributes absent from the XML are counted as deleted and
 * not carried over. The difference flag follows whether the status's modified-attribute count
 * changed during the import.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.domain.configuration.DomainConfigurationImportContext.ElementKeyWrapper;
import io.oblevik.core.imports.domain.xml.DomainComparator;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainAttribute;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;

import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
@Order(1)
class DomainElementAttributeImporter implements DomainConfigurationImporter {

    private final DomainElementAttributeFactory domainElementAttributeFactory;

    @Override
    public void process(@NotNull DomainElementImportContext domainElementImportContext) {
        String elementCode = domainElementImportContext.getElementCode();
        log.debug("Importing attributes for domain element {}", elementCode);
        DomainImportStatus domainImportStatus = domainElementImportContext.domainImportStatus();

        var ctx = domainElementImportContext.attributesImportContext();

        // Uses the one-argument check, so even with delete-unused off, an XML without attributes
        // drops every stored attribute.
        if (areAllElementsToDelete(ctx)) {
            int attributesCount = ctx.getElementsSize();
            domainImportStatus.addDeletedElementsAttributes(attributesCount);
            log.debug("Deleting all attributes (count {}) for domain element {}", attributesCount, elementCode);
            ctx.deleteAllElements();
            return;
        }

        // The status is shared across elements, so comparing its counter before and after doImport
        // isolates the changes for this element.
        int modifiedAttributesCountBeforeImport = domainImportStatus.countModifiedAttributes();
        log.debug("Modified attributes for domain element {} before import: {}", elementCode, modifiedAttributesCountBeforeImport);
        doImport(ctx, domainElementImportContext.params(), domainImportStatus, elementCode);
        int modifiedAttributesCountAfterImport = domainImportStatus.countModifiedAttributes();
        log.debug("Modified attributes for domain element {} after import: {}", elementCode, modifiedAttributesCountAfterImport);
        ctx.setDifference(modifiedAttributesCountBeforeImport != modifiedAttributesCountAfterImport);
    }

    private void doImport(DomainConfigurationImportContext<DomainElementAttributeDto, DomainAttribute> ctx,
                          DomainElementImportParams params,
                          DomainImportStatus domainImportStatus,
                          String elementCode) {

        // A copy, so removing matched keys leaves the context's map intact; getElementsSize still
        // reads the full stored count afterwards.
        Map<ElementKeyWrapper, DomainElementAttributeDto> allAttributes = new HashMap<>(ctx.getElements());

        // Counts the XML entries that matched a stored attribute; an AtomicInteger is used because
        // the lambda cannot assign a local variable.
        AtomicInteger exist = new AtomicInteger();
        ctx.getXmlElements().forEach(wrapper -> {
            DomainAttribute xmlAttribute = wrapper.xmlElement();
            String collectionTypeCode = wrapper.collectionTypeCode();
            domainImportStatus.incrementElementAttribute();
            String attributeCode = xmlAttribute.getAttributeCode();
            ElementKeyWrapper contextKey = new ElementKeyWrapper(collectionTypeCode, attributeCode);
            // The wrapper's collection code is part of the key, so a reference from another
            // collection is looked up under its own code.
            DomainElementAttributeDto attribute = allAttributes.get(contextKey);
            DomainTypeAttributeDto typeAttribute = params.getTypeAttribute(attributeCode);
            // A fresh DTO is built in every branch, so even unchanged attributes are replaced; its
            // id comes from the type attribute, not from the stored attribute.
            DomainElementAttributeDto newAttribute = domainElementAttributeFactory.create(xmlAttribute, typeAttribute);
            if (Objects.isNull(attribute)) {
                log.debug("Adding new attribute with value {} for domain element {}", newAttribute.getValue(), elementCode);
                domainImportStatus.incrementElementsAttributeCreated();
            } else if (!DomainComparator.isEquals(attribute, xmlAttribute)) {
                exist.getAndIncrement();
                log.debug("Changing attribute with value {} for domain element {}", newAttribute.getValue(), elementCode);
                domainImportStatus.incrementElementsAttributeModified();
            } else {
                exist.getAndIncrement();
                log.debug("Attribute with value {} for domain element {} not changed", newAttribute.getValue(), elementCode);
                domainImportStatus.incrementElementAttributeTheSame();
            }
            // Every XML entry reaches the output whatever its classification.
            ctx.add(newAttribute);
            // Removing the key means a second XML entry with the same key finds nothing and is
            // counted as created.
            allAttributes.remove(contextKey);
        });

        // Stored count minus matched count gives the attributes missing from the XML: 5 stored and
        // 3 matched records 2 deletions, and since those were never added they drop out of the
        // output.
        int removedAttributesCount = ctx.getElementsSize() - exist.get();
        domainImportStatus.addDeletedElementsAttributes(removedAttributesCount);
    }
}
