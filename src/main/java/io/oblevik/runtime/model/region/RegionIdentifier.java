package io.oblevik.runtime.model.region;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Identifies a region within a profile (the region code may be null). On import it can also
 * carry a description, whether to overwrite the stored one, and the number of the initial
 * version; these take no part in equality.
 */
@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class RegionIdentifier {

    @EqualsAndHashCode.Include
    private final String profileCode;
    @EqualsAndHashCode.Include
    private final String regionCode;
    @Setter
    private String description;
    @Setter
    private boolean overrideDescription;
    @Setter
    private String initialVersionNumber;

    public RegionIdentifier(String profileCode, String regionCode) {
        this.profileCode = profileCode;
        this.regionCode = regionCode;
    }
}
