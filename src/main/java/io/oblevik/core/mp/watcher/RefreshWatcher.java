/*
 * Periodically evicts entries from the prepared parameter index cache held by ParamCacheManager.
 * Spring calls watch 20 s after startup and then 5 s after each run ends. Until start is called it
 * does nothing; otherwise it runs doWatch through OblevikLockWrapper and sends a RuntimeException
 * to handleException. Unlike the AbstractWatcher subclasses, it keeps no timestamps between runs.
 */
package io.oblevik.core.mp.watcher;

import io.oblevik.common.utils.lock.OblevikLockWrapper;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.utils.DateUtil;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.evict.ParamEvictor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service("refreshWatcher")
public class RefreshWatcher {

    private static final int INITIAL_DELAY_SEC = 20;
    private static final int FIXED_DELAY_SEC = 5;
    private static final int ERROR_RECOVERY_SEC = 30;

    private final ParamCacheManager pcm;
    /**
     * Volatile so that start and stop from another thread are seen by the scheduler thread.
     */
    private volatile boolean enabled;

    @Autowired
    public RefreshWatcher(ParamCacheManager pcm) {
        this.pcm = pcm;
    }

    /**
     * Seconds are converted to the milliseconds the annotation expects, giving 20 * 1000 = 20000
     * and 5 * 1000 = 5000; both are constant expressions, as annotation values must be.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void watch() {
        // Checked before locking, so a stopped watcher does not take the lock at all.
        if (!enabled) {
            return;
        }
        OblevikLockWrapper.executeWithLock(this::doWatch, this::handleException);
    }

    private void handleException(RuntimeException e) {
        log.error("watcher failed but will retry", e);
        // Blocks the calling thread for 30 seconds after logging the failure.
        DateUtil.sleepSeconds(ERROR_RECOVERY_SEC);
        log.info("watcher reactivated after error pause");
    }

    private void doWatch() {
        log.trace("starting refresh watch action");
        // The index cache is fetched on every run and a new ParamEvictor is built for it each
        // time, so no evictor outlives one run.
        PreparedParamCache indexCache = pcm.getIndexCache();
        new ParamEvictor(indexCache).evict();
        log.trace("starting refresh watch action finished");
    }

    /**
     * PUBLIC API
     */

    public void start() {
        enabled = true;
        log.info("{} started...", getClass().getSimpleName());
    }

    public void stop() {
        enabled = false;
        log.info("{} stopped...", getClass().getSimpleName());
    }

}
