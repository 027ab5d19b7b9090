/*
 * Identifies a parameter by its code and, optionally, by profile, region and version. Values are
 * fixed at construction, since only getters are generated.
 */
package io.oblevik.core.mp.api.dto.parameter;

import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class ParameterIdentifier {
    private final String parameterCode;
    private String profileCode;
    private String regionCode;
    private String version;

    public ParameterIdentifier(String parameterCode) {
        this.parameterCode = parameterCode;
    }

    public ParameterIdentifier(String parameterCode, String profileCode, String regionCode, String version) {
        this.parameterCode = parameterCode;
        this.profileCode = profileCode;
        this.regionCode = regionCode;
        this.version = version;
    }

    public ParameterIdentifier(String parameterCode, ParFunRegionInfoModel regionInfo) {
        // regionInfo must be non-null, and its version number becomes the version field.
        this(parameterCode, regionInfo.getProfileCode(), regionInfo.getRegionCode(), regionInfo.getVersionNumber());
    }
}
