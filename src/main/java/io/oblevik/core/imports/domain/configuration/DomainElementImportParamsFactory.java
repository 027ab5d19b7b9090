/*
 * Builds the root-level import parameters for a profile from the type collections, attributes and
 * types loaded through DomainTypeService, starting at XML path "/" with an empty collection path.
 * Single-product mode is on only when the domain definition's export type is SINGLE_PRODUCT.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.xml.domain.ExportType;
import io.oblevik.core.mp.service.domain.DomainTypeService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class DomainElementImportParamsFactory {
    private final DomainTypeService domainTypeService;

    DomainElementImportParams create(DomainImportContext domainImportContext) {
        return new DomainElementImportParams(
                domainTypeService.getAllTypeCollections(domainImportContext.getProfileCode()),
                domainTypeService.getAllAttributesByTypeIdAndCode(
                        domainImportContext.getProfileCode()),
                domainTypeService.getTypes(
                        domainImportContext.getProfileCode()),
                "/",
                "",
                domainImportContext.getImportConfiguration().isDeleteUnused(),
                domainImportContext.getDomainDefinition().getExportType() == ExportType.SINGLE_PRODUCT
        );
    }
}
