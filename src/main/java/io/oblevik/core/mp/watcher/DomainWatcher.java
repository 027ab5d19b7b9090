/*
 * Periodic watcher for the core domain cache, driven by BaseWatcher with the configuration set in
 * the constructor; each run revalidates the cache and then evicts expired entries, in that order.
 */
package io.oblevik.core.mp.watcher;

import io.oblevik.core.domain.CoreDomainCacheController;
import io.oblevik.runtime.sync.BaseWatcher;
import io.oblevik.runtime.sync.WatcherConfig;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DomainWatcher extends BaseWatcher {

    private final CoreDomainCacheController controller;

    public DomainWatcher(CoreDomainCacheController controller) {
        this.controller = controller;
        setConfig(new WatcherConfig().pause(30));
    }

    @Override
    protected void doWatch() {
        controller.revalidateCache();
        controller.evictExpiredEntries();
    }

    @Override
    protected String getWatcherName() {
        return "domain-cache-watcher";
    }

}
