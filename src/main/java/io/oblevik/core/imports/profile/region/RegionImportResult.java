/*
 * Aggregates the outcome of one region import together with the results of its versions and
 * schedules, and keeps tallies over them. The constructor counts the region's own status. Each
 * batch added later raises the inherited importCounter by its size and counts its statuses: SKIP
 * as skipped, and anything other than OK or SKIP as invalid.
 */
package io.oblevik.core.imports.profile.region;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RegionImportResult extends ImportResult {

    @Getter private String profileCode;
    @Getter private String regionCode;
    /**
     * Both collections start empty and only grow through the add methods, which ignore a null
     * batch.
     */
    @Getter private Collection<RegionVersionImportResult> regionVersionImportResults = new ArrayList<>();
    @Getter private Collection<VersionScheduleImportResult> versionScheduleImportResults = new ArrayList<>();
    @Getter private int invalidCounter;
    @Getter private int skippedCounter;

    public RegionImportResult() {
    }

    public RegionImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier) {
        this(importStatus, regionIdentifier, null);
    }

    /**
     * The region's own status goes into the skipped and invalid counters here, but importCounter
     * is raised only by added batches.
     */
    public RegionImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier, String message) {
        super(importStatus);
        profileCode = regionIdentifier.getProfileCode();
        regionCode = regionIdentifier.getRegionCode();
        setMessage(message);
        updateSkippedAndInvalidCounters(importStatus);
    }

    public void addRegionVersionImportResults(Collection<RegionVersionImportResult> regionVersionImportResults) {
        if (regionVersionImportResults != null) {
            this.regionVersionImportResults.addAll(regionVersionImportResults);
            updateCounters(regionVersionImportResults);
        }
    }
    
    public void addVersionScheduleImportResults(Collection<VersionScheduleImportResult> versionScheduleImportResults) {
        if (versionScheduleImportResults != null) {
            this.versionScheduleImportResults.addAll(versionScheduleImportResults);
            updateCounters(versionScheduleImportResults);
        }
    }

    /**
     * Example: a batch [OK, SKIP, ERROR] raises importCounter by 3, skippedCounter by 1 and
     * invalidCounter by 1.
     */
    private <T extends ImportResult> void updateCounters(Collection<T> subTypeImportResults) {
        importCounter += subTypeImportResults.size();
        subTypeImportResults.forEach(versionImportResult -> updateSkippedAndInvalidCounters(versionImportResult.getImportStatus()));
    }

    /**
     * A null status is neither SKIP nor OK, so it counts as invalid.
     */
    private void updateSkippedAndInvalidCounters(GeneralImportStatus status) {
        if (status == GeneralImportStatus.SKIP) {
            skippedCounter++;
        } else if (status != GeneralImportStatus.OK){
            invalidCounter++;
        }
    }
}
