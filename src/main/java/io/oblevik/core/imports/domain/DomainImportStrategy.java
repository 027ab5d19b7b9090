/*
 * One way of importing a domain: applies decides whether it handles a context, and importDomain
 * performs the import and returns its status.
 */
package io.oblevik.core.imports.domain;

import io.oblevik.core.imports.domain.xml.DomainImportStatus;

import org.springframework.lang.NonNull;

public interface DomainImportStrategy {

    DomainImportStatus importDomain(@NonNull DomainImportContext domainImportContext);

    boolean applies(@NonNull DomainImportContext domainImportContext);
}
