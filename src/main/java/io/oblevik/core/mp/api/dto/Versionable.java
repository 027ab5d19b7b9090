/*
 * Setters that attach an item to a region and a region version; both arguments are marked not
 * null.
 */
package io.oblevik.core.mp.api.dto;

import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

import jakarta.validation.constraints.NotNull;

public interface Versionable {

  void setRegion(@NotNull RegionDto region);

  void setRegionVersion(@NotNull RegionVersionDto regionVersion);
}
