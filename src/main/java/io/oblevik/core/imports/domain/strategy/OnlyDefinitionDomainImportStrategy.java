/*
 * Runs a definition-only domain import: the types are imported, no domain elements are, and the
 * shared status is returned. It is chosen when the configuration sets the only-definition flag.
 */
package io.oblevik.core.imports.domain.strategy;

import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.DomainImportStrategy;
import io.oblevik.core.imports.domain.definition.DomainTypeImporter;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainDefinition;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
class OnlyDefinitionDomainImportStrategy implements DomainImportStrategy {
    private final DomainTypeImporter domainTypeImporter;

    @Override
    public DomainImportStatus importDomain(DomainImportContext domainImportContext) {
        log.info("Importing domain definition...");
        DomainDefinition domainDefinition = domainImportContext.getDomainDefinition();
        // Unlike the full import, no PRODUCT default is applied first, so a type without a nature
        // is stored with none.
        domainTypeImporter.importTypes(domainImportContext, domainDefinition.getDomainTypes().getDomainType());

        return domainImportContext.getDomainImportStatus();
    }

    @Override
    public boolean applies(DomainImportContext domainImportContext) {
        return domainImportContext.getImportConfiguration().isOnlyDefinition();
    }
}
