package io.oblevik.runtime.evict;

import io.oblevik.runtime.engine.core.prepared.CacheEntry;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;

import lombok.extern.slf4j.Slf4j;

/**
 * Removes stale entries from the prepared-parameter cache: parameters with an auto-refresh period
 * whose entry is older than that period, so that the next evaluation reads them afresh.
 */
@Slf4j
public class ParamEvictor {

    private final PreparedParamCache cache;

    public ParamEvictor(PreparedParamCache cache) {
        this.cache = cache;
    }

    public void evict() {
        long now = System.currentTimeMillis();
        int evicted = 0;
        for (CacheEntry<PreparedParameter> entry : cache.list()) {
            PreparedParameter parameter = entry.getValue();
            long period = parameter == null ? 0 : parameter.getRefreshPeriodMillis();
            if (period > 0 && now - entry.getCreated() >= period) {
                cache.invalidate(entry.getKey());
                evicted++;
                log.debug("evicted {}, age={}ms, refresh period={}ms", entry.getKey(), now - entry.getCreated(), period);
            }
        }
        if (evicted > 0) {
            log.info("evicted {} prepared parameters past their refresh period", evicted);
        }
    }
}
