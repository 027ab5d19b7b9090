package io.oblevik.runtime.cache;

import io.oblevik.runtime.model.RegionVersion;

import java.util.Set;

/**
 * The region versions a user has selected in a profile.
 */
public interface UserRegionVersionProvider {

    Set<RegionVersion> get(String profileCode, String userName);
}
