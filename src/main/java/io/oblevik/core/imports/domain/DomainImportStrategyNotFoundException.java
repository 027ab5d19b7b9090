/*
 * Thrown when no import strategy applies to a context; its message includes the import
 * configuration's string form, showing which setup had no strategy.
 */
package io.oblevik.core.imports.domain;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class DomainImportStrategyNotFoundException extends OblevikRuntimeException {
    public DomainImportStrategyNotFoundException(DomainImportContext domainImportContext) {
        super(String.format("Cannot find proper strategy to import domain for the configuration: %s",
                domainImportContext.getImportConfiguration()));
    }
}
