/*
 * Outcome of importing one version schedule: status, region identifier, optional version and
 * message. The version-identifier constructors delegate to the region-identifier one and then add
 * the version. Profile and region codes are read through the stored identifier on each call, so
 * they follow any later setRegionIdentifier.
 */
package io.oblevik.core.imports.profile.region;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class VersionScheduleImportResult extends ImportResult {
    @Getter
    @Setter
    private RegionIdentifier regionIdentifier;
    @Getter
    @Setter
    private String version;
    
    public VersionScheduleImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier, String message) {
        super(importStatus);
        this.regionIdentifier = regionIdentifier;
        setMessage(message);
    }
    
    public VersionScheduleImportResult(GeneralImportStatus importStatus,
			RegionVersionIdentifier regionVersionIdentifier) {
    	this(importStatus, regionVersionIdentifier, null);
	}
    
    public VersionScheduleImportResult(GeneralImportStatus importStatus,
			RegionVersionIdentifier regionVersionIdentifier, String message) {
    	this(importStatus, regionVersionIdentifier.getRegionIdentifier(), message);
		this.version = regionVersionIdentifier.getVersion();
		setMessage(message);
	}

	/**
	 * Throws NullPointerException while regionIdentifier is null, as does getRegionCode.
	 */
	public String getProfileCode() {
        return this.regionIdentifier.getProfileCode();
    }
    
    public String getRegionCode() {
        return this.regionIdentifier.getRegionCode();
    }
    
    /**
     * Yields 1 for every status except OK and SKIP, so a skipped schedule is not counted as
     * invalid; WARNING or ERROR each give 1.
     */
    @Override
    public int getInvalidCounter() {
        return importStatus != GeneralImportStatus.OK && importStatus!=GeneralImportStatus.SKIP ? 1 : 0;
    }
}
