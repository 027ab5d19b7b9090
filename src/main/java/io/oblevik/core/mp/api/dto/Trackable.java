/*
 * Read-only view of a stored item's id, code, last update time, session and region version.
 */
package io.oblevik.core.mp.api.dto;

import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

import java.util.Date;

public interface Trackable {

  int getId();

  String getCode();

  Date getLastUpdate();

  int getSessionId();

  RegionVersionDto getRegionVersion();
}
