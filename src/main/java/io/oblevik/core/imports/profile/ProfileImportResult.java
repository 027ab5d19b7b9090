/*
 * Aggregates the result of importing one profile together with its region, context and
 * configuration sub-results. The inherited import counter and the skipped and invalid counters are
 * running totals. Each sub-result is added to the totals when attached, and the setters take back
 * a replaced sub-result's share first, so the totals always match the sub-results currently held.
 * Deserialization uses a custom deserializer.
 */
package io.oblevik.core.imports.profile;

import io.oblevik.core.domain.history.jackson.ProfileImportResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.profile.region.RegionImportResult;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import tools.jackson.databind.annotation.JsonDeserialize;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(using = ProfileImportResultDeserializer.class)
public class ProfileImportResult extends ImportResult {
    private String profileCode;
    private Action action;
    @NotNull
    private final Collection<RegionImportResult> regionImportResults = new ArrayList<>();
    private ContextImportResult contextImportResult;
    private ProfileConfigurationImportResult configurationImportResult;
    /**
     * Counts results whose status is neither OK nor SKIP.
     */
    private int invalidCounter;
    private int skippedCounter;

    /**
     * Leaves every counter at zero and profileCode, action and the sub-results unset.
     */
    public ProfileImportResult() {
    }

    public ProfileImportResult(GeneralImportStatus importStatus, String profileCode) {
        this(importStatus, profileCode, null);
    }

    public ProfileImportResult(GeneralImportStatus importStatus, String profileCode, String message) {
        this(importStatus, null, profileCode, message);
    }

    public ProfileImportResult(GeneralImportStatus importStatus, Action action, String profileCode) {
        this(importStatus, action, profileCode, null);
    }

    public ProfileImportResult(GeneralImportStatus importStatus, Action action, String profileCode, String message) {
        super(importStatus);
        this.profileCode = profileCode;
        setMessage(message);
        this.action = action;
        // The profile itself counts once; for example, status SKIP sets skippedCounter to 1, while
        // OK adds nothing to either counter.
        updateSkippedAndInvalidCounters(importStatus, 1);
    }

    /**
     * Regions are only ever appended, never replaced; adding the same collection twice counts its
     * regions twice, and a null collection is ignored.
     */
    public void addRegionImportResults(Collection<RegionImportResult> regionImportResults) {
        if (regionImportResults != null) {
            for (RegionImportResult regionImportResult : regionImportResults) {
                this.regionImportResults.add(regionImportResult);
                this.importCounter += regionImportResult.getImportCounter();
                this.invalidCounter += regionImportResult.getInvalidCounter();
                this.skippedCounter += regionImportResult.getSkippedCounter();
            }
        }
    }

    public void setContextImportResult(ContextImportResult contextImportResult) {
        // The old context's share is taken back before the new one is added; replacing a SKIP
        // context with an OK one leaves skippedCounter where it was before the first, and passing
        // null simply removes the old share.
        if (this.contextImportResult != null) {
            updateSkippedAndInvalidCounters(this.contextImportResult.getImportStatus(), -1);
            this.importCounter -= this.contextImportResult.getImportCounter();
        }
        this.contextImportResult = contextImportResult;
        if (contextImportResult != null) {
            this.importCounter += contextImportResult.getImportCounter();
            updateSkippedAndInvalidCounters(contextImportResult.getImportStatus(), 1);
        }
    }

    /**
     * The same replace-and-adjust rule as for the context result, applied to the configuration
     * result.
     */
    public void setProfileConfigurationImportResult(ProfileConfigurationImportResult configurationImportResult) {
        if (this.configurationImportResult != null) {
            updateSkippedAndInvalidCounters(this.configurationImportResult.getImportStatus(), -1);
            this.importCounter -= this.configurationImportResult.getImportCounter();
        }

        this.configurationImportResult = configurationImportResult;
        if (configurationImportResult != null) {
            this.importCounter += configurationImportResult.getImportCounter();
            updateSkippedAndInvalidCounters(configurationImportResult.getImportStatus(), 1);
        }
    }

    /**
     * importCount is a signed change, +1 when a status is added and -1 when it is taken back.
     */
    private void updateSkippedAndInvalidCounters(GeneralImportStatus importStatus, int importCount) {
        if (importStatus == GeneralImportStatus.SKIP) {
            this.skippedCounter += importCount;
        } else if (importStatus != GeneralImportStatus.OK) {
            this.invalidCounter += importCount;
        }
    }

    /**
     * Set only through the constructors that take an Action, and null otherwise.
     */
    public enum Action {CREATED, UPDATED}
}
