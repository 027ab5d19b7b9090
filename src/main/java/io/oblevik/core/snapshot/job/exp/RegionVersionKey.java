/*
 * Immutable key of profile, region code and region version number, with Lombok equals and hashCode
 * so equal keys match in maps; GLOBAL has all fields null, and isGlobal tests only the profile.
 */
package io.oblevik.core.snapshot.job.exp;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public final class RegionVersionKey {
  public static final RegionVersionKey GLOBAL = new RegionVersionKey();

  private final String profile;
  private final String regionCode;
  private final String regionVersionNumber;

  private RegionVersionKey() {
    this.profile = null;
    this.regionCode = null;
    this.regionVersionNumber = null;
  }

  public static RegionVersionKey profileOnly(String profileCode) {
    return new RegionVersionKey(profileCode, null, null);
  }

  public boolean isGlobal() {
    return profile == null;
  }
}
