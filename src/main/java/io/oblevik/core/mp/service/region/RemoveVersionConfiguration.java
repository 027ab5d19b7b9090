/*
 * Immutable bundle of region id, profile code, version statistics and controller, read by both
 * removal handlers when they run.
 */
package io.oblevik.core.mp.service.region;

import java.util.List;

import lombok.Value;

@Value
class RemoveVersionConfiguration {
    private final int regionId;
    private final String currentProfileCode;
    private final List<RegionVersionStatistics> regionVersionStatistics;
    private final RegionVersionRemovingController controller;
}
