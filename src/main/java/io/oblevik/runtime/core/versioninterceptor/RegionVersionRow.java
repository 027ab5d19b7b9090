package io.oblevik.runtime.core.versioninterceptor;

import java.util.Date;

import lombok.Value;

/**
 * A region version as the resolver reads it, with the start of its latest schedule (or null).
 */
@Value
public class RegionVersionRow {
    int id;
    String profileCode;
    String regionCode;
    String versionNumber;
    boolean active;
    Date validFrom;
}
