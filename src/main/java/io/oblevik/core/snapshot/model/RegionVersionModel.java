package io.oblevik.core.snapshot.model;

import lombok.Value;

/**
 * A version of a region; the display name is the version number.
 */
@Value
public class RegionVersionModel {

    String displayName;
    String description;
}
