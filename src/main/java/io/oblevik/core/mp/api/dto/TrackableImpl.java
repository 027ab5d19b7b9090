/*
 * Immutable Trackable built from an id, code, update time and session id, for items that carry no
 * region version.
 */
package io.oblevik.core.mp.api.dto;

import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Date;

import lombok.ToString;

@ToString
public class TrackableImpl implements Trackable {

  private final int id;
  private final String code;
  private final Date lastUpdate;
  private final int session;

  /**
   * Values are kept as given. The Date is stored by reference, so later changes to that object
   * show through getLastUpdate.
   */
  public TrackableImpl(int id, String code, Date lastUpdate, int session) {
    super();
    this.id = id;
    this.code = code;
    this.lastUpdate = lastUpdate;
    this.session = session;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public Date getLastUpdate() {
    return lastUpdate;
  }

  @Override
  public int getSessionId() {
    return session;
  }

  @Override
  public RegionVersionDto getRegionVersion() {
    // This type carries no region version, so any call fails with OblevikRuntimeException; callers
    // must not ask it for one.
    throw new OblevikRuntimeException("Assertion failed - unexpected usage");
  }
}
