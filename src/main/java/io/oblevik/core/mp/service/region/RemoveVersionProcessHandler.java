/*
 * After the user confirms, removes the configured versions one at a time through the region
 * service and evicts each from the version cache. The cache is logged once after the loop, and the
 * region itself is left in place. A false flag logs a warning and changes nothing.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.core.mp.manager.VersionCacheManager;
import io.oblevik.core.mp.service.worksession.ProcessHandler;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
class RemoveVersionProcessHandler implements ProcessHandler {
    private RegionService regionService;
    private VersionCacheManager versionCacheManager;
    private RemoveVersionConfiguration removeVersionConfiguration;

    @Override
    public void handleProcess(boolean process) {

        if (process) {
            for (RegionVersionStatistics regionVersionStatistics : removeVersionConfiguration.getRegionVersionStatistics()) {

                regionService.removeVersionBy(regionVersionStatistics,
                        removeVersionConfiguration.getController(),
                        removeVersionConfiguration.getCurrentProfileCode());
                // Eviction follows the removal call, so if removeVersionBy throws, that version
                // and any later ones stay cached.
                versionCacheManager.remove(regionVersionStatistics.getVersionId());
            }

            versionCacheManager.logVidCache();
        } else {
            log.warn("removing version stopped by user");
        }
    }
}
