/*
 * Carries out removal of a whole region once the user confirms. It removes the listed versions
 * together with their elements, then evicts each version from the version cache and removes the
 * schedules attached to its region. It then logs the cache and deletes the region last, after its
 * versions are gone. A false flag only logs a warning and removes nothing.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.core.mp.manager.VersionCacheManager;
import io.oblevik.core.mp.service.worksession.ProcessHandler;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoveRegionProcessHandler implements ProcessHandler {

    private RegionService regionService;
    private VersionCacheManager versionCacheManager;
    private RemoveVersionConfiguration removeVersionConfiguration;

    /**
     * Package-private; the configuration supplies the region id, profile code, version statistics
     * and controller used while handling.
     */
    RemoveRegionProcessHandler(RegionService regionService, VersionCacheManager versionCacheManager, RemoveVersionConfiguration configuration) {
        this.regionService = regionService;
        this.versionCacheManager = versionCacheManager;
        this.removeVersionConfiguration = configuration;
    }

    @Override
    public void handleProcess(boolean process) {
        if (process) {

            regionService.removeRegionVersionsWithElements(
                removeVersionConfiguration.getRegionVersionStatistics(),
                removeVersionConfiguration.getController(),
                removeVersionConfiguration.getCurrentProfileCode());

            for (RegionVersionStatistics regionVersionStatistics : removeVersionConfiguration.getRegionVersionStatistics()) {

                versionCacheManager.remove(regionVersionStatistics.getVersionId());
                regionService.removeAttachedSchedules(regionVersionStatistics.getRegionId());
            }

            versionCacheManager.logVidCache();
            regionService.removeRegionBy(
                removeVersionConfiguration.getRegionId(),
                removeVersionConfiguration.getCurrentProfileCode());

        } else {
            log.warn("removing region stopped by user");
        }
    }
}
