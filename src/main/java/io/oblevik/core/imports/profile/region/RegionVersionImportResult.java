/*
 * Records the outcome of importing one region version: an import status plus the profile code, the
 * region code and, when built from a version identifier, the version string. The two
 * version-identifier constructors funnel into the region-identifier one, which sets the codes and
 * message, and only then fill in the version. Built straight from a region identifier, the version
 * stays null.
 */
package io.oblevik.core.imports.profile.region;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
public class RegionVersionImportResult extends ImportResult {
    @Getter
    private final String profileCode;
    @Getter
    private final String regionCode;
    @Getter
    private String version;
    
    public RegionVersionImportResult(GeneralImportStatus importStatus, RegionVersionIdentifier regionVersionIdentifier) {
        this(importStatus, regionVersionIdentifier, null);
    }
    
    public RegionVersionImportResult(GeneralImportStatus importStatus, RegionVersionIdentifier regionVersionIdentifier, String message) {
        this(importStatus, regionVersionIdentifier.getRegionIdentifier(), message);
        this.version = regionVersionIdentifier.getVersion();
    }
    
    public RegionVersionImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier, String message) {
        super(importStatus);
        this.profileCode = regionIdentifier.getProfileCode();
        this.regionCode = regionIdentifier.getRegionCode();
        setMessage(message);
    }
    
    /**
     * ERROR and WARNING both count here, so a result can be not ok yet still not an error or
     * warning, for example a SKIP.
     */
    public boolean isErrorOrWarning() {
        return importStatus == GeneralImportStatus.ERROR || importStatus == GeneralImportStatus.WARNING;
    }
    
    @Override
    public boolean isOk() {
        return importStatus == GeneralImportStatus.OK;
    }
    
    /**
     * Any status other than OK, warnings included, makes this true.
     */
    boolean isNotOk() {
        return !isOk();
    }
}
