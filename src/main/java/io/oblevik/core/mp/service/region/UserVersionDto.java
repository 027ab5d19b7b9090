package io.oblevik.core.mp.service.region;

import io.oblevik.core.dao.region.UserRegionVersionsResult;

import lombok.Getter;
import lombok.ToString;

/**
 * One version of a region as a user sees it: the version, and the version the user has switched
 * to (null when the user follows the system version).
 */
@Getter
@ToString
public class UserVersionDto {

    private final String versionNumber;
    private final String versionDescription;
    private final boolean versionActive;
    private final String userVersionNumber;

    public UserVersionDto(UserRegionVersionsResult row) {
        this.versionNumber = row.getVersionNumber();
        this.versionDescription = row.getVersionDescription();
        this.versionActive = row.isVersionActive();
        this.userVersionNumber = row.getUserVersionNumber();
    }
}
