/*
 * Base flow for domain importers. It runs every injected validator on the definition and returns
 * ERROR if the result is invalid. Otherwise it records the element count for progress reporting
 * and skips an empty import unless unused entries are to be deleted. It then defaults missing type
 * natures to PRODUCT and hands the context to DomainImportProcessor, which picks a strategy.
 * Post-import visitors run next, and the processor's status is wrapped into a DomainImportResult
 * along with the validation result and an optional skip message.
 */
package io.oblevik.core.imports.domain;

import static io.oblevik.core.imports.GeneralImportStatus.ERROR;
import static io.oblevik.core.imports.GeneralImportStatus.SKIP;
import static io.oblevik.core.imports.xml.domain.TypeNature.PRODUCT;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.domain.validator.DomainImportValidationContext;
import io.oblevik.core.imports.domain.validator.DomainImportValidator;
import io.oblevik.core.imports.domain.validator.DomainValidationResult;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;

@Slf4j
@RequiredArgsConstructor
public abstract class AbstractDomainImporter implements DomainImporter {

    private final DomainImportProcessor domainImportProcessor;
    private final List<DomainImportValidator> domainImportValidators;
    private final DomainPostImportVisitorHandler postImportVisitorHandler;

    /**
     * elementsNumber is set before processing so that notifyNextElement can report the total
     * during the import.
     */
    @Override
    public DomainImportResult importDomain(@NonNull DomainImportContext domainImportContext) {
        log.info("starting domain import, import configuration: {}", domainImportContext.getImportConfiguration());
        DomainValidationResult validationResult = validate(domainImportContext);
        log.debug("validation result: {}", validationResult);
        if (validationResult.isInvalid()) {
            return new DomainImportResult(ERROR, Messages.message("domain.import.validation.error"))
                    .withValidationResult(validationResult);
        }

        int totalElementsCount = validationResult.getTotalElementsCount();
        domainImportContext.setElementsNumber(totalElementsCount);
        log.info("total elements count: {}", totalElementsCount);

        // An empty definition still proceeds when deleteUnused is set, since deleting unused
        // entries is then the work to do.
        if (isEmptyImport(domainImportContext.getDomainDefinition()) && !domainImportContext.getImportConfiguration().isDeleteUnused()) {
            return new DomainImportResult(SKIP, Messages.message("domain.import.empty.domain"));
        }

        // This changes the definition in place, so strategies never see a type without a nature.
        domainImportContext.getDomainTypes()
                .stream()
                .filter(domainType -> domainType.getTypeNature() == null)
                .forEach(domainType -> domainType.setTypeNature(PRODUCT));

        DomainImportStatus importStatus = domainImportProcessor.process(domainImportContext);
        log.info("domain import status: {}", importStatus);

        // Visitors run after processing whatever status it produced.
        postImportVisitorHandler.visit(domainImportContext);

        // The skip message depends on the resolved status, even if withValidationResult later
        // replaces that status with WARNING.
        var resolvedStatus = importStatus.resolveStatus();
        String statusMessage = resolveStatusMessageForSkippedImport(resolvedStatus, domainImportContext);
        return new DomainImportResult(resolvedStatus, importStatus)
                .withValidationResult(validationResult)
                .withStatusMessage(statusMessage);
    }

    /**
     * All validators write into one shared validation context, and each runs even after an earlier
     * one has found errors.
     */
    private DomainValidationResult validate(DomainImportContext domainImportContext) {
        ImportConfiguration importConfiguration = domainImportContext.getImportConfiguration();
        log.debug("validating domain, configuration: {}", importConfiguration);
        DomainImportValidationContext domainImportValidationContext = DomainImportValidationContext.of(domainImportContext);
        domainImportValidators.forEach(validator -> validator.validate(domainImportValidationContext));
        return domainImportValidationContext.getResult();
    }

    /**
     * A missing section and an empty list both count as empty, and the import is empty only when
     * both types and elements are.
     */
    private boolean isEmptyImport(DomainDefinition domain) {
        boolean isDefinitionEmpty = Objects.isNull(domain.getDomainTypes())
                || domain.getDomainTypes().getDomainType().isEmpty();
        boolean isConfigurationEmpty = Objects.isNull(domain.getDomainElements())
                || domain.getDomainElements().getDomainElement().isEmpty();
        return isDefinitionEmpty && isConfigurationEmpty;
    }

    /**
     * Returns null for any status other than SKIP, and withStatusMessage ignores null.
     */
    private String resolveStatusMessageForSkippedImport(GeneralImportStatus status, DomainImportContext context) {
        if (status == SKIP) {
            return Messages.message("domain.import.skipped.no.changes", context.getProfileCode());
        }
        return null;
    }
}
