package io.oblevik.core.mp.manager.model;

import lombok.Getter;

/**
 * Which region version a user has selected. Built by the native query mapping
 * "UserVersionDataMapping" (UserRegionVersion), whose column order matches this constructor.
 */
@Getter
public class UserVersionData {

  private final String user;
  private final VersionData versionData;

  public UserVersionData(String username, Integer id, Integer regionId, String regionCode,
      String profileCode, String versionNumber, Integer active, String description) {
    this.user = username;
    this.versionData = new VersionData(id, regionId, regionCode, profileCode, versionNumber, active,
        description);
  }

  @Override
  public String toString() {
    return "UserVersionData[user=" + user + ", version=" + versionData + "]";
  }
}
