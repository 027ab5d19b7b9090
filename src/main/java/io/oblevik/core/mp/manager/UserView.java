/*
 * Stores one user's version choices, one VersionData per profile and region pair; a later put for
 * the same pair replaces the earlier one. VersionCacheManagerMapImpl checks it first when
 * resolving that user's active version.
 */
package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.manager.model.VersionData;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Getter
@Slf4j
public class UserView {
    private final String user;
    private final Map<RegionIdentifier, VersionData> versionMap = new ConcurrentHashMap<>();

    public UserView(String user) {
        this.user = user;
    }

    public void put(VersionData v) {
        versionMap.put(new RegionIdentifier(v.getProfile(), v.getRegionCode()), v);
        log.debug("add rule: user {} -> {}", user, v);
    }

    public void remove(RegionIdentifier regionIdentifier) {
        versionMap.remove(regionIdentifier);
    }

    public void clear() {
        versionMap.clear();
    }

    public Optional<String> getVersion(String region, String profileCode) {
        // Builds the key with profile first, as put does, though the parameters arrive region
        // first.
        return Optional.ofNullable(versionMap.get(new RegionIdentifier(profileCode, region)))
            .map(VersionData::getNumber);
    }
}
