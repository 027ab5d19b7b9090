/*
 * Connects the domain tree cache to its data source. revalidateCache reads the latest update time
 * through the DAO, and the cache clears itself when that time differs from the one it stored.
 * evictExpiredEntries removes entries beyond the configured idle and live durations and logs the
 * cache only if something was dropped. Both run only when called from outside, since nothing here
 * schedules them.
 */
package io.oblevik.core.domain;

import io.oblevik.runtime.core.datasource.DomainCacheDao;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CoreDomainCacheController {

    private final CoreDomainCache coreDomainCache;
    private final DomainCacheDao dao;
    private final Duration maxIdleTime;
    private final Duration maxLiveTime;

    public CoreDomainCacheController(CoreDomainCache coreDomainCache, DomainCacheDao dao,
            Duration maxIdleTime, Duration maxLiveTime) {
        this.coreDomainCache = coreDomainCache;
        this.dao = dao;
        this.maxIdleTime = maxIdleTime;
        this.maxLiveTime = maxLiveTime;
    }

    public void revalidateCache() {
        long dbLastUpdate = getMaxLastUpdate();
        coreDomainCache.revalidate(dbLastUpdate);
    }

    public void evictExpiredEntries() {
        boolean removed = coreDomainCache.evict(maxIdleTime, maxLiveTime);
        if (removed) {
            coreDomainCache.print("after eviction");
        }
    }

    public CoreDomainCache cache() {
        return coreDomainCache;
    }

    private long getMaxLastUpdate() {
        // Converts the DAO's Date to epoch milliseconds, the unit the cache's timestamp uses; a
        // null Date from the DAO throws NullPointerException here.
        return dao.getMaxLastUpdate().getTime();
    }
}
