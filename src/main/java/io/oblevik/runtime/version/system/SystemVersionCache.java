package io.oblevik.runtime.version.system;

import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.provider.MpScheduleProvider;
import io.oblevik.runtime.utils.Clock;
import io.oblevik.runtime.utils.SystemClock;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The system's current region versions of each profile: the scheduled versions in force now.
 * Values are recomputed after invalidate() and at most a minute after they were computed, so a
 * schedule that starts is picked up without an explicit invalidation.
 */
public class SystemVersionCache {

    private static final long MAX_AGE_MILLIS = 60_000L;

    private record Entry(Map<String, RegionVersion> versions, long computedAt) {
    }

    private final MpScheduleProvider scheduleProvider;
    private final Clock clock;
    private final Map<String, Entry> byProfile = new ConcurrentHashMap<>();

    public SystemVersionCache(MpScheduleProvider scheduleProvider) {
        this(scheduleProvider, new SystemClock());
    }

    public SystemVersionCache(MpScheduleProvider scheduleProvider, Clock clock) {
        this.scheduleProvider = scheduleProvider;
        this.clock = clock;
    }

    /**
     * Current version by region code.
     */
    public Map<String, RegionVersion> getCurrentVersions(String profileCode) {
        long now = clock.getTime();
        Entry entry = byProfile.get(profileCode);
        if (entry == null || now - entry.computedAt() > MAX_AGE_MILLIS) {
            entry = new Entry(Map.copyOf(scheduleProvider.getVersionsAt(profileCode, new Date(now))), now);
            byProfile.put(profileCode, entry);
        }
        return entry.versions();
    }

    public RegionVersion getCurrentVersion(String profileCode, String regionCode) {
        return getCurrentVersions(profileCode).get(regionCode);
    }

    public void invalidate() {
        byProfile.clear();
        scheduleProvider.invalidate();
    }
}
