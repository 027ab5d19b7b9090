/*
 * Runs the full domain import: type definitions first, then domain elements, with both importers
 * sharing one context whose status is returned. It is chosen whenever the configuration does not
 * ask for definitions only.
 */
package io.oblevik.core.imports.domain.strategy;

import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.DomainImportStrategy;
import io.oblevik.core.imports.domain.configuration.DomainElementImporter;
import io.oblevik.core.imports.domain.definition.DomainTypeImporter;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.imports.xml.domain.TypeNature;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
class DefinitionAndConfigurationDomainImportStrategy implements DomainImportStrategy {
    private final DomainTypeImporter domainTypeImporter;
    private final DomainElementImporter domainElementImporter;

    @Override
    public DomainImportStatus importDomain(DomainImportContext domainImportContext) {
        log.info("Importing domain definition and configuration...");
        DomainDefinition domainDefinition = domainImportContext.getDomainDefinition();
        // Types without a nature are set to PRODUCT in the parsed XML itself, so they are stored
        // as PRODUCT and the context's definition keeps that value afterwards.
        domainDefinition.getDomainTypes().getDomainType().stream()
                .filter(domainType -> domainType.getTypeNature() == null)
                .forEach(domainType -> domainType.setTypeNature(TypeNature.PRODUCT));
        domainTypeImporter.importTypes(domainImportContext, domainDefinition.getDomainTypes().getDomainType());
        domainElementImporter.importDomainElements(domainImportContext);
        return domainImportContext.getDomainImportStatus();
    }

    @Override
    public boolean applies(DomainImportContext domainImportContext) {
        // The exact negation of the definition-only strategy's condition, so for any configuration
        // exactly one of the two applies.
        return !domainImportContext.getImportConfiguration().isOnlyDefinition();
    }
}
