/*
 * Contract for the steps that reconcile one part of a domain element during import, plus shared
 * checks that importers use to stop early.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.mp.api.dto.domain.AbstractCommonDto;

import jakarta.validation.constraints.NotNull;

interface DomainConfigurationImporter {

    void process(@NotNull DomainElementImportContext domainElementImportContext);

    /**
     * True when the XML has nothing but stored items exist and deletion is off, meaning the stored
     * items are to be left as they are.
     */
    default <T extends AbstractCommonDto, U> boolean isNothingToImport(DomainConfigurationImportContext<T, U> ctx,
                                                                       boolean isDeleteUnused) {
        return ctx.isXmlEmptyAndElementsNot() && !isDeleteUnused;
    }

    /**
     * True when the XML is empty and deletion is on, so every stored item is to be removed.
     */
    default <T extends AbstractCommonDto, U> boolean areAllElementsToDelete(DomainConfigurationImportContext<T, U> ctx,
                                                                            boolean isDeleteUnused) {
        return ctx.isXmlEmpty() && isDeleteUnused;
    }

    /**
     * Ignores the delete-unused option: an empty XML alone counts as deleting everything.
     */
    default <T extends AbstractCommonDto, U> boolean areAllElementsToDelete(DomainConfigurationImportContext<T, U> ctx) {
        return ctx.isXmlEmpty();
    }
}
