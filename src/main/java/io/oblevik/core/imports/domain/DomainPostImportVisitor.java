/*
 * Callback contract that receives a domain import context to act on.
 */
package io.oblevik.core.imports.domain;

import org.springframework.lang.NonNull;

public interface DomainPostImportVisitor {

    void visit(@NonNull DomainImportContext domainImportContext);
}
