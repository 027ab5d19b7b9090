/*
 * Collects the per-profile results of a snapshot import job and keeps running totals of imported,
 * invalid and skipped items, summed from each added profile result. A second constructor builds a
 * SKIP-status result that carries over another result's counters and results collection under a
 * new message. For status calculation, the profile results are flattened together with their
 * context, region, region-version and version-schedule results into one collection handed to the
 * superclass.
 */
package io.oblevik.core.snapshot.job.imp.result;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.oblevik.common.utils.collection.CollectionTools;
import io.oblevik.core.domain.history.jackson.ProfileJobResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.profile.ProfileImportResult;
import io.oblevik.core.imports.profile.region.RegionImportResult;
import io.oblevik.core.snapshot.SnapshotElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = ProfileJobResultDeserializer.class)
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ProfileJobResult extends ImportJobResult<ProfileImportResult> {
    /**
     * Appended to by addImportResult; the copy constructor replaces it with the source result's
     * collection.
     */
    private Collection<ProfileImportResult> results = new ArrayList<>();
    private int invalidCounter;
    private int skippedCounter;

    /**
     * Delegates with a null status, ending in element PROFILE with null status and null message.
     */
    public ProfileJobResult() {
        this(null);
    }

    public ProfileJobResult(GeneralImportStatus status) {
        this(SnapshotElement.PROFILE, status,null);
    }

    public ProfileJobResult(SnapshotElement element, GeneralImportStatus jobStatus, String message) {
        super(element, jobStatus, message);
    }

    public ProfileJobResult(ProfileJobResult result, String message) {
        super(SnapshotElement.PROFILE, GeneralImportStatus.SKIP,message);
        this.invalidCounter = result.getInvalidCounter();
        // getSkippedCounter here always returns a present value, so orElse(0) only unwraps it.
        this.skippedCounter = result.getSkippedCounter().orElse(0);
        this.importCounter = result.getImportCounter();
        // The Lombok getter returns the field itself, so both results share one collection and
        // later additions to either show in both.
        this.results = result.getResults();

    }

    /**
     * Always present, so a job with nothing skipped reports 0 rather than an empty value.
     */
    @Override
    public OptionalInt getSkippedCounter() {
        return OptionalInt.of(skippedCounter);
    }

    /**
     * Deletions are not tracked for profiles; the value is always empty and left out of JSON.
     */
    @Override
    @JsonIgnore
    public OptionalInt getDeletedCounter() {
        return OptionalInt.empty();
    }

    @Override
    public void addImportResult(ProfileImportResult importResult) {
        // A null result is ignored and leaves every counter unchanged.
        if (importResult != null) {
            results.add(importResult);
            // Example: adding a result with 3 imported, 1 invalid and 2 skipped to totals of 5, 0
            // and 0 gives 8, 1 and 2.
            this.importCounter += importResult.getImportCounter();
            this.invalidCounter += importResult.getInvalidCounter();
            this.skippedCounter += importResult.getSkippedCounter();
        }

    }

    @Override
    protected Collection<ImportResult> getResultsForStatusCalculation() {
        // Starts from a copy so the stored results list is not modified. Example: one profile with
        // a context result and two regions, each with one version result and empty schedule lists,
        // yields 1 + 1 + 2 + 2 = 6 entries.
        Collection<ImportResult> resultsForStatus = new ArrayList<>(results);
        results.forEach(profileResult -> {
            CollectionTools.addIfNotNull(resultsForStatus, profileResult.getContextImportResult());
            Collection<RegionImportResult> regionResults = profileResult.getRegionImportResults();
            // A profile without region results contributes only itself and its context result.
            if (regionResults != null) {
                resultsForStatus.addAll(regionResults);
                regionResults.forEach(regionResult -> {
                    CollectionTools.addAllIfNotNull(resultsForStatus, regionResult.getRegionVersionImportResults());
                    CollectionTools.addAllIfNotNull(resultsForStatus, regionResult.getVersionScheduleImportResults());
                });
            }
        });
        return resultsForStatus;
    }
}
