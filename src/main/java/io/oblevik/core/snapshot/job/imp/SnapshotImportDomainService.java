/*
 * Package-private contract that imports one domain definition for a profile code and returns a
 * DomainImportResult.
 */
package io.oblevik.core.snapshot.job.imp;

import io.oblevik.core.imports.domain.DomainImportResult;
import io.oblevik.core.imports.xml.domain.DomainDefinition;

@FunctionalInterface
interface SnapshotImportDomainService {

    DomainImportResult importDomain(String profileCode, DomainDefinition domainDefinition, boolean overwrite);
}
