/*
 * Spring component that adapts the shared domain importer for snapshot imports. It passes the
 * domain import processor and the post-import visitor handler through unchanged. It supplies the
 * snapshot domain validator as the only validator.
 */
package io.oblevik.core.snapshot.job.imp;

import io.oblevik.core.imports.domain.AbstractDomainImporter;
import io.oblevik.core.imports.domain.DomainImportProcessor;
import io.oblevik.core.imports.domain.DomainPostImportVisitorHandler;
import io.oblevik.core.snapshot.job.imp.domain.validator.SnapshotDomainImportValidator;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnapshotDomainImporter extends AbstractDomainImporter {

    @Autowired
    public SnapshotDomainImporter(DomainImportProcessor domainImportProcessor, DomainPostImportVisitorHandler postImportVisitorHandler, SnapshotDomainImportValidator snapshotDomainImportValidator) {
        super(domainImportProcessor, Collections.singletonList(snapshotDomainImportValidator), postImportVisitorHandler);
    }
}
