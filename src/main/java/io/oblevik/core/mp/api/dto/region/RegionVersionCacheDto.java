/*
 * Immutable integer pair of switched and visible region versions. The switched value falls back to
 * the visible one when no user version is given, so null and 4 give 4 and 4.
 */
package io.oblevik.core.mp.api.dto.region;

import lombok.Getter;

@Getter
public final class RegionVersionCacheDto {
    private final Integer switchedVersion;
    private final Integer visibleVersion;

    public RegionVersionCacheDto(final Integer userVersion, final Integer visibleVersion) {
        this.switchedVersion = userVersion == null ? visibleVersion : userVersion;
        this.visibleVersion = visibleVersion;
    }
}
