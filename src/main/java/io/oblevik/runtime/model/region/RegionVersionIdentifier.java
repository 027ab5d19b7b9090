/*
 * Pairs a RegionIdentifier with a version string, and equality and hash code use just those two,
 * so instances with the same profile, region and version match whatever their description or
 * override flag. Profile and region codes are read through the wrapped identifier.
 */
package io.oblevik.runtime.model.region;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Identifies one region version by profile, region and version number. The optional import
 * description takes no part in equality.
 */
@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class RegionVersionIdentifier {

    @EqualsAndHashCode.Include
    private final RegionIdentifier regionIdentifier;
    @EqualsAndHashCode.Include
    private final String version;
    @Setter
    private String description;
    @Setter
    private boolean overrideDescription;

    /**
     * Builds a new RegionIdentifier, whose own description, override flag and initial version stay
     * unset.
     */
    public RegionVersionIdentifier(String profileCode, String regionCode, String version) {
        this(new RegionIdentifier(profileCode, regionCode), version);
    }

    public RegionVersionIdentifier(RegionIdentifier regionIdentifier, String version) {
        this.regionIdentifier = regionIdentifier;
        this.version = version;
    }

    public String getProfileCode() {
        return regionIdentifier.getProfileCode();
    }

    public String getRegionCode() {
        return regionIdentifier.getRegionCode();
    }
}
