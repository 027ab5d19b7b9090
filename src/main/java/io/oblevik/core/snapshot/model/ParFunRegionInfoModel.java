/*
 * Immutable profile, region and version triple; @Data generates the three-argument constructor,
 * getters, equals and hashCode.
 */
package io.oblevik.core.snapshot.model;

import lombok.Data;

@Data
public final class ParFunRegionInfoModel {
    private final String profileCode;
    private final String regionCode;
    private final String versionNumber;

    public static ParFunRegionInfoModel createModelWithNullVersionNumber(String profileCode, String regionCode) {
        return new ParFunRegionInfoModel(profileCode, regionCode, null);
    }

    /**
     * Renders profile/region@version, for example P1/R2@null for the null-version factory.
     */
    @Override
    public String toString() {
        return profileCode +
           "/" + regionCode +
           "@" + versionNumber;
    }
}
