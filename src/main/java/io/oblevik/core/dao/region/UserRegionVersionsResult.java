/*
 * Holds one row about a user's region version: region code, user and region version numbers,
 * active flag and description.
 */
package io.oblevik.core.dao.region;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok builds the constructor with parameters in field order (regionCode, userVersionNumber,
 * versionActive, versionDescription, versionNumber), so reordering fields changes its signature.
 */
@AllArgsConstructor
public class UserRegionVersionsResult {

    @Getter
    private String regionCode;
    @Getter
    private String userVersionNumber;
    @Getter
    private boolean versionActive;
    @Getter
    private String versionDescription;
    @Getter
    private String versionNumber;
}
