/*
 * Identifies a function by its code, optionally narrowed to a profile, region and version;
 * equality covers all four fields, so a code-only identifier never equals one with any of them
 * set.
 */
package io.oblevik.core.mp.api.dto.function;

import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class FunctionIdentifier {
    private final String functionCode;
    private String profileCode;
    private String regionCode;
    private String version;

    public FunctionIdentifier(String functionCode) {
        this.functionCode = functionCode;
    }

    public FunctionIdentifier(String functionCode, String profileCode, String regionCode, String version) {
        this.functionCode = functionCode;
        this.profileCode = profileCode;
        this.regionCode = regionCode;
        this.version = version;
    }

    /**
     * Takes profile code, region code and version number from the region info, which must not be
     * null.
     */
    public FunctionIdentifier(String functionCode, ParFunRegionInfoModel regionInfo) {
        this(functionCode, regionInfo.getProfileCode(), regionInfo.getRegionCode(), regionInfo.getVersionNumber());
    }
}
