/*
 * Caches, per user name, a map from profile code to that user's region versions. The map is filled
 * by one query the first time get is called for that user. get goes through computeIfAbsent on a
 * ConcurrentHashMap, so concurrent first calls for the same user share a single load. invalidate
 * drops one user or every user, and the next get reloads from the table.
 */
package io.oblevik.runtime.cache;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.dao.util.JdbcExecutor;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.sql.DialectRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Users' region-version selections (table userregionversion), read per user on first use and
 * kept until invalidated. Archived versions are left out.
 */
@Slf4j
public class UserRegionVersionCache implements UserRegionVersionProvider {

    /**
     * The query text goes through the dialect template's parse before it runs. Ordering by rv.id,
     * together with the LinkedHashSet in load, keeps each profile's versions in id order.
     */
    private static final String SELECT = "select r.profile_code, rv.id, r.$code as regioncode, rv.versionnumber "
            + "from @userregionversion urv join @regionversion rv on rv.id = urv.regionversion_id "
            + "join @region r on r.id = rv.region_id where urv.username = ? and rv.$archive = 0 order by rv.id";

    private final JdbcExecutor jdbc;
    private final Map<String, Map<String, Set<RegionVersion>>> byUser = new ConcurrentHashMap<>();

    public UserRegionVersionCache(DataSource dataSource, ConnectionInterceptor interceptor) {
        this.jdbc = new JdbcExecutor(dataSource, interceptor);
    }

    @Override
    public Set<RegionVersion> get(String profileCode, String userName) {
        if (userName == null || profileCode == null) {
            return Collections.emptySet();
        }
        // A user with no rows gets an empty map cached, so later calls do not query again until
        // invalidation. A profile missing from the map gives an empty set.
        return byUser.computeIfAbsent(userName, this::load).getOrDefault(profileCode, Collections.emptySet());
    }

    public void invalidate(String userName) {
        if (userName != null) {
            byUser.remove(userName);
        }
    }

    public void invalidate() {
        byUser.clear();
    }

    public int size() {
        return byUser.size();
    }

    private Map<String, Set<RegionVersion>> load(String userName) {
        Map<String, Set<RegionVersion>> result = new HashMap<>();
        jdbc.query(DialectRegistry.getDialectTemplate().parse(SELECT), rs -> {
            String profile = rs.getString("profile_code");
            RegionVersion version = new RegionVersion(rs.getInt("id"), rs.getString("regioncode"), rs.getString("versionnumber"));
            // Rows are grouped by profile code. A RegionVersion that appears twice in a profile is
            // kept once, as far as its equals allows.
            result.computeIfAbsent(profile, k -> new LinkedHashSet<>()).add(version);
            return version;
        }, userName);
        // Each set is wrapped read-only before caching, so callers of get cannot change the cached
        // selections.
        result.replaceAll((k, v) -> Collections.unmodifiableSet(v));
        log.debug("loaded region versions of user {}: {}", userName, result);
        return result;
    }
}
