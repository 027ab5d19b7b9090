/*
 * Runs each injected post-import visitor, in the list's order, against one shared import context
 * within a single transaction.
 */
package io.oblevik.core.imports.domain;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Component
public class DomainPostImportVisitorHandler {

    /**
     * Spring fills this with every DomainPostImportVisitor bean; the list's order is the order in
     * which the visitors run.
     */
    private final List<DomainPostImportVisitor> domainPostImportVisitors;

    @Transactional
    public void visit(@NonNull DomainImportContext domainImportContext) {
        domainPostImportVisitors.forEach(
            domainPostImportVisitor -> domainPostImportVisitor.visit(domainImportContext));
    }
}
