/*
 * Every 8 seconds, counting from the end of the previous run and starting 15 seconds after
 * startup, reloads the region version cache through RegionVersionService. It does this only
 * between calls to start() and stop().
 */
package io.oblevik.core.mp.watcher;

import io.oblevik.core.mp.service.region.RegionVersionService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Periodically reloads the region version cache while enabled.
 */
@Slf4j
@Service("versionWatcher")
public class VersionWatcher {

    private static final int INITIAL_DELAY_SEC = 15;
    private static final int FIXED_DELAY_SEC = 8;

    private final RegionVersionService regionVersionService;

    /**
     * Marked volatile because start() and stop() are called from the lifecycle thread, while
     * watch() reads the flag on the scheduler thread.
     */
    private volatile boolean enabled;

    public VersionWatcher(RegionVersionService regionVersionService) {
        this.regionVersionService = regionVersionService;
    }

    /**
     * fixedDelay measures from the end of the previous run, so runs never overlap.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void watch() {
        try {
            if (enabled) {
                refresh();
            }
        } catch (RuntimeException e) {
            // Failures are logged with an empty message and swallowed. They do not reach the
            // scheduler, and the next run still happens.
            log.error("", e);
        }
    }

    private void refresh() {
        log.trace("starting version watcher refresh action");
        regionVersionService.reloadVersionCache();
        log.trace("version watcher refresh action finished");
    }

    public void start() {
        this.enabled = true;
        log.info("{} started...", this.getClass().getSimpleName());
    }

    public void stop() {
        this.enabled = false;
        log.info("{} stopped...", this.getClass().getSimpleName());
    }

}
