/*
 * Collects domain import results per profile in a string-keyed map for one snapshot import job and
 * derives the job's counters from them. The import, skipped and deleted counters sum or count over
 * the map values. The invalid counter looks only at WARNING and ERROR results. Results enter
 * through the constructor map or addToImportResultsToProfiles, because the base type's
 * single-result method is rejected. Unpublished changes build up in a separate list.
 */
package io.oblevik.core.snapshot.job.imp.domain;

import io.oblevik.core.domain.history.jackson.DomainJobResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.domain.DomainImportResult;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;
import io.oblevik.core.snapshot.model.UnpublishedChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Lombok equality and toString include the base class fields, and JSON reading goes through
 * DomainJobResultDeserializer instead of default bean mapping.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonDeserialize(using = DomainJobResultDeserializer.class)
public class DomainJobResult extends ImportJobResult<DomainImportResult>{

    /**
     * Count charged to a warning or error result that has no validation result, so that result
     * still adds one to the invalid counter.
     */
    private static final int NUMBER_OF_EXCEPTIONS = 1;
    private Map<String, DomainImportResult> profileImportResults = new HashMap<>();
    private List<UnpublishedChange> unPublishDomainElements = new ArrayList<>();

    /**
     * Starts with OK status, a null message and an empty map.
     */
    public DomainJobResult() {
        this(GeneralImportStatus.OK, null, new HashMap<>());
    }

    public DomainJobResult(GeneralImportStatus jobStatus, String message) {
        super(SnapshotElement.DOMAIN, jobStatus, message);
    }

    /**
     * The given map is stored as is, not copied, so later additions through
     * addToImportResultsToProfiles write into the caller's map.
     */
    public DomainJobResult(GeneralImportStatus jobStatus, String message, Map<String, DomainImportResult> profileImportResults) {
        super(SnapshotElement.DOMAIN, jobStatus, message);
        this.profileImportResults = profileImportResults;
    }

    public Map<String, DomainImportResult> getProfileImportResults() {
        return profileImportResults;
    }

    /**
     * An entry whose key is already present replaces the earlier result for that key.
     */
    public void addToImportResultsToProfiles(Map<String, DomainImportResult> results){
        profileImportResults.putAll(results);
    }

    @Override
    public int getImportCounter() {
        return profileImportResults.values().stream().mapToInt(DomainImportResult::getImportCounter).sum();
    }

    @Override
    public int getInvalidCounter() {
        return countValidationErrorsAndWarnings();
    }

    /**
     * Example: profile A is WARNING with 3 validation messages, profile B is ERROR with a null
     * validation result, and profile C is OK; the total is 3 + 1 = 4, and C is skipped.
     */
    private int countValidationErrorsAndWarnings(){
        return profileImportResults.values().stream()
                .filter(this::checkIfImportResultHasAnyErrorsOrWarnings)
                .mapToInt(this::countMessages)
                .sum();
    }

    private int countMessages(DomainImportResult result){
        if(result.getValidationResult() == null){
            return NUMBER_OF_EXCEPTIONS;
        } else {
            return result.getValidationResult().getValidationMessages().size();
        }
    }

    private boolean checkIfImportResultHasAnyErrorsOrWarnings(DomainImportResult result){
        return result.getImportStatus() == GeneralImportStatus.WARNING || result.getImportStatus() == GeneralImportStatus.ERROR;
    }

    @Override
    public OptionalInt getSkippedCounter() {
        // Counts results with SKIP status; the long count from the stream is cast to int.
        return OptionalInt.of((int) profileImportResults.values().stream().filter(result -> result.getImportStatus() == GeneralImportStatus.SKIP).count());
    }

    @Override
    public Collection<DomainImportResult> getResults() {
        // Returns the map's live values view, so results added later show up in it.
        return profileImportResults.values();
    }

    @Override
    public void addImportResult(DomainImportResult importResult) {
        // Single results are refused; results can only come in as a profile-keyed map.
        throw new UnsupportedOperationException("Domain import doesn't support method addImportResult");
    }

    public void addUnpublishedChanges(Collection<UnpublishedChange> unpublishedChanges){
        unPublishDomainElements.addAll(unpublishedChanges);
    }

    @Override
    public Collection<UnpublishedChange> getUnpublishedChanges() {
        return unPublishDomainElements;
    }

    @Override
    public OptionalInt getDeletedCounter() {
        // Sums the seven deletion counts of every profile. For example, two types and five
        // elements deleted in one profile, plus nothing in the others, gives 7.
        int result = profileImportResults.values().stream().mapToInt(this::getDeletedCount).sum();
        return OptionalInt.of(result);
    }

    private int getDeletedCount(DomainImportResult domainImportResult){

        DomainImportStatus domainImportStatus = domainImportResult.getDomainImportStatus();
        // A result without a domain import status adds zero to the deleted total.
        if (domainImportStatus == null) {
            return 0;
        }
        return domainImportStatus.getHowManyTypesDeleted() +
                domainImportStatus.getHowManyTypesCollectionDeleted() +
                domainImportStatus.getHowManyTypesAttributeDeleted() +
                domainImportStatus.getHowManyElementsDeleted() +
                domainImportStatus.getHowManyElementsAttributeDeleted() +
                domainImportStatus.getHowManyElementsReferenceDeleted() +
                domainImportStatus.getHowManyElementsExtraAttrDeleted();

    }
}
