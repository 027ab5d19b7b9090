/*
 * Result of a domain import, carrying either a message or a DomainImportStatus plus an optional
 * validation result. Status and counter take validation outcomes into account, and a custom
 * deserializer rebuilds it from JSON.
 */
package io.oblevik.core.imports.domain;

import io.oblevik.core.domain.history.jackson.DomainImportResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.domain.validator.DomainValidationResult;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import tools.jackson.databind.annotation.JsonDeserialize;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(using = DomainImportResultDeserializer.class)
public class DomainImportResult extends ImportResult {

    private DomainValidationResult validationResult;
    private DomainImportStatus domainImportStatus;

    public DomainImportResult(GeneralImportStatus importStatus, String message) {
        super(importStatus);
        this.setMessage(message);
    }

    public DomainImportResult(GeneralImportStatus importStatus, DomainImportStatus domainImportStatus) {
        super(importStatus);
        this.domainImportStatus = domainImportStatus;
    }

    /**
     * Stores the validation result only when it has warnings or is invalid; otherwise status and
     * field are left unchanged. Invalid is checked second, so a result with both flags ends as
     * ERROR.
     */
    public DomainImportResult withValidationResult(DomainValidationResult validationResult) {
        if (validationResult.isWithWarnings()) {
            this.importStatus = GeneralImportStatus.WARNING;
            this.validationResult = validationResult;
        }
        if (validationResult.isInvalid()) {
            this.importStatus = GeneralImportStatus.ERROR;
            this.validationResult = validationResult;
        }
        return this;
    }

    public DomainImportResult withStatusMessage(String message) {
        if (message != null) {
            this.setMessage(message);
        }
        return this;
    }

    /**
     * Uses the first source available. A stored validation result supplies its total count.
     * Otherwise the import status gives elements plus types, for example 5 elements and 2 types
     * give 7. Otherwise the superclass value is used.
     */
    @Override
    public int getImportCounter() {
        if (validationResult != null) {
            return validationResult.getTotalElementsCount();
        }
        if (domainImportStatus != null) {
            return domainImportStatus.getHowManyElements() + domainImportStatus.getHowManyTypes();
        }
        return super.getImportCounter();
    }

    /**
     * An ERROR status without a stored invalid validation result does not count as a validation
     * error.
     */
    public boolean isValidationError() {
        return importStatus == GeneralImportStatus.ERROR && validationResult != null && validationResult.isInvalid();
    }

    public boolean isValidationWarning() {
        return importStatus == GeneralImportStatus.WARNING && validationResult != null && validationResult.isWithWarnings();
    }

    public boolean isValidationErrorOrWarning() {
        return isValidationError() || isValidationWarning();
    }

}
