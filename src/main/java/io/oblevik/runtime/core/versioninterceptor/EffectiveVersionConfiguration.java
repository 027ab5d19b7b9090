/*
 * Holds an immutable set of chosen region versions, created through withEffectiveVersions, which
 * EffectiveVersionResolver consults first for each region.
 */
package io.oblevik.runtime.core.versioninterceptor;

import java.util.Set;

import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import lombok.Getter;

/**
 * An explicit choice of region versions that overrides the default effective versions.
 */
@Getter
public class EffectiveVersionConfiguration {

    private final Set<RegionVersionIdentifier> effectiveVersions;

    private EffectiveVersionConfiguration(Set<RegionVersionIdentifier> effectiveVersions) {
        // Set.copyOf detaches the set from the caller's collection and makes it unmodifiable; it
        // throws on a null set or null elements.
        this.effectiveVersions = Set.copyOf(effectiveVersions);
    }

    public static EffectiveVersionConfiguration withEffectiveVersions(Set<RegionVersionIdentifier> versions) {
        return new EffectiveVersionConfiguration(versions);
    }

    /**
     * The version chosen for the region of the profile, or null.
     */
    public String versionFor(String profileCode, String regionCode) {
        // Region codes match ignoring case. An identifier without a profile, or a null profile
        // argument, matches any profile. The set's iteration order is unspecified, so when several
        // identifiers match, which version is returned is not fixed.
        for (RegionVersionIdentifier id : effectiveVersions) {
            if (regionCode != null && regionCode.equalsIgnoreCase(id.getRegionCode())
                    && (id.getProfileCode() == null || profileCode == null || profileCode.equalsIgnoreCase(id.getProfileCode()))) {
                return id.getVersion();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "EffectiveVersionConfiguration" + effectiveVersions;
    }
}
