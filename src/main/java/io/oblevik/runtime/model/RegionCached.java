package io.oblevik.runtime.model;

import lombok.Value;

/**
 * Region and version of a cached domain object.
 */
@Value
public class RegionCached {

    int regionVersionId;
    String regionCode;
    String versionNumber;
}
