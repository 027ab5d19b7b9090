/*
 * Loads region version schedules lazily with one query, caches the immutable list in a volatile
 * field and answers point-in-time lookups from it. getSchedules reads the cache without locking.
 * On a miss it notes the generation, queries outside the lock, and stores the result only if
 * invalidate has not bumped the generation meanwhile, so a load started before an invalidation
 * cannot refill the cache with stale rows. Concurrent misses may each run the query.
 */
package io.oblevik.runtime.provider;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.dao.util.JdbcExecutor;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.sql.DialectRegistry;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

/**
 * Region-version schedules (table regionversionschedule): which version of a region is in force
 * from which moment. Read on first use and kept until invalidated.
 */
@Slf4j
public class MpScheduleProvider {

    /**
     * getVersionsAt relies on the ordering by validfrom, then id: later rows overwrite earlier
     * ones for the same region.
     */
    private static final String SELECT = "select r.profile_code, r.$code as regioncode, rv.id, rv.versionnumber, s.validfrom "
            + "from @regionversionschedule s join @regionversion rv on rv.id = s.regionversion_id "
            + "join @region r on r.id = rv.region_id where rv.$archive = 0 and r.$archive = 0 order by s.validfrom, s.id";

    @Value
    public static class Schedule {
        String profileCode;
        RegionVersion version;
        Date validFrom;
    }

    private final JdbcExecutor jdbc;
    private volatile List<Schedule> schedules;
    /**
     * Guarded by this; each invalidate bumps it, so a load still in progress can tell that its
     * result is outdated.
     */
    private long generation;

    public MpScheduleProvider(DataSource dataSource, ConnectionInterceptor interceptor) {
        this.jdbc = new JdbcExecutor(dataSource, interceptor);
    }

    public List<Schedule> getSchedules() {
        List<Schedule> current = schedules;
        if (current == null) {
            long loadGeneration;
            synchronized (this) {
                loadGeneration = generation;
            }
            // The query runs without holding the lock, so invalidate is never blocked by a slow
            // load.
            current = List.copyOf(jdbc.query(DialectRegistry.getDialectTemplate().parse(SELECT), rs -> {
                Timestamp from = rs.getTimestamp("validfrom");
                return new Schedule(rs.getString("profile_code"),
                        new RegionVersion(rs.getInt("id"), rs.getString("regioncode"), rs.getString("versionnumber")),
                        from == null ? null : new Date(from.getTime()));
            }));
            synchronized (this) {
                if (generation == loadGeneration) {
                    schedules = current;
                }
            }
            log.debug("loaded {} region version schedules", current.size());
        }
        return current;
    }

    /**
     * For each region of the profile, the version whose schedule started last at or before the
     * date, by region code. Regions without such a schedule are absent.
     */
    public Map<String, RegionVersion> getVersionsAt(String profileCode, Date date) {
        Map<String, RegionVersion> result = new LinkedHashMap<>();
        for (Schedule schedule : getSchedules()) {
            // Schedules without validFrom are ignored; one starting exactly at date counts, since
            // only after is excluded.
            if (java.util.Objects.equals(profileCode, schedule.getProfileCode()) && schedule.getValidFrom() != null
                    && !schedule.getValidFrom().after(date)) {
                // A later row overwrites an earlier one of the same region, so with schedules
                // valid from t1 < t2 ≤ date, the t2 version wins.
                result.put(schedule.getVersion().getRegionCode(), schedule.getVersion());
            }
        }
        return result;
    }

    public void invalidate() {
        synchronized (this) {
            generation++;
            schedules = null;
        }
    }
}
