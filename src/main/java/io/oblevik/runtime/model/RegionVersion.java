package io.oblevik.runtime.model;

import lombok.Value;

/**
 * A region version, as selected by a user or made effective for an evaluation.
 */
@Value
public class RegionVersion {

    int id;
    String regionCode;
    String versionNumber;
}
