package io.oblevik.core.snapshot.job.imp.postimport.provider;

import io.oblevik.core.mp.api.dto.Parameterisable;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Identity of a parameter, function or flow when a snapshot is compared with the system: the code
 * alone for a global element, the code with profile, region and version for a profiled one.
 */
@Getter
@ToString
@EqualsAndHashCode
public class ElementIdentifier {
    private final String code;
    private final String profileCode;
    private final String regionCode;
    private final String version;

    public ElementIdentifier(String code) {
        this(code, null, null, null);
    }

    public ElementIdentifier(String code, String profileCode, String regionCode, String version) {
        this.code = code;
        this.profileCode = profileCode;
        this.regionCode = regionCode;
        this.version = version;
    }

    /** Built by the same rule the providers apply to imported elements. */
    public static ElementIdentifier of(Parameterisable element) {
        if (StringUtils.isEmpty(element.getProfileCode())) {
            return new ElementIdentifier(element.getCode());
        }
        return new ElementIdentifier(element.getCode(), element.getProfileCode(), element.getRegionCode(),
                element.getRegionVersionNumber());
    }
}
