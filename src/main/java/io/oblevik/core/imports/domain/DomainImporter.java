/*
 * Declares the single operation that imports a domain from a context.
 */
package io.oblevik.core.imports.domain;

import org.springframework.lang.NonNull;

public interface DomainImporter {

    DomainImportResult importDomain(@NonNull DomainImportContext domainImportContext);
}
