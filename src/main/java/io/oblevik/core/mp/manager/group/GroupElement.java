/*
 * Read-only view of an element that CodeGroup needs to build its keys and to pick heads.
 */
package io.oblevik.core.mp.manager.group;

import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

public interface GroupElement {

    int getElementId();
    String getElementCode();
    int getElementSid();
    boolean isHead();
    RegionDto getRegion();
    RegionVersionDto getRegionVersion();
    String getProfileCode();
}
