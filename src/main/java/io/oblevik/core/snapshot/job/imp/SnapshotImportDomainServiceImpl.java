/*
 * Imports one domain definition as part of a snapshot import. It builds an ImportConfiguration
 * from the flag and profile code, marks it as a snapshot import that allows multiple versions, and
 * wraps it with the definition in a DomainImportContext. Any exception from the importer is logged
 * and turned into an ERROR result, so callers always get a result object.
 */
package io.oblevik.core.snapshot.job.imp;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.DomainImportResult;
import io.oblevik.core.imports.domain.ImportConfiguration;
import io.oblevik.core.imports.xml.domain.DomainDefinition;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
class SnapshotImportDomainServiceImpl implements SnapshotImportDomainService {

    private final SnapshotDomainImporter snapshotDomainImporter;

    @Override
    public DomainImportResult importDomain(String currentProfileCode, DomainDefinition definition, boolean removeNotImported) {
        log.debug("importing domain for profile: {}", currentProfileCode);
        log.trace("domain definition: {}", definition);
        // The flag arrives as the first constructor argument, although the interface names it
        // overwrite; the second argument is always false.
        ImportConfiguration importConfiguration = new ImportConfiguration(removeNotImported, false, currentProfileCode).setSnapshotImport(true).withMultipleVersionsImport();
        DomainImportContext domainImportContext = DomainImportContext.of(definition, importConfiguration);
        log.debug("domain configuration: {}", importConfiguration);
        DomainImportResult importResult = tryImportDomain(domainImportContext);
        log.debug("domain import result: {}", importResult);
        return importResult;
    }

    private DomainImportResult tryImportDomain(DomainImportContext domainImportContext) {
        try {
            return snapshotDomainImporter.importDomain(domainImportContext);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The exception message becomes the result message, and it may be null.
            return new DomainImportResult(GeneralImportStatus.ERROR, e.getMessage());
        }
    }
}
