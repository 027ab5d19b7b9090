/*
 * Loads a function definition by stored name for a uid and caches it. load queries the rows, lets
 * choose pick one by session, head flag and version, and then builds the definition. The cache is
 * keyed by name, version and session, and it is bypassed whenever EffectiveSetup reports versions.
 * invalidate(uid) drops the entries with the same code, and invalidate() drops all entries; both
 * notify the registered listeners.
 */
package io.oblevik.runtime.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.oblevik.runtime.core.datasource.JdbcAccess;
import io.oblevik.runtime.core.versioninterceptor.EffectiveSetup;
import io.oblevik.runtime.engine.core.prepared.FunctionCache;
import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.log.FunctionLogLevel;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads function and flow definitions (HYP_FUNCTION joined with its FunctionImpl row) and keeps them
 * by uid until invalidated.
 */
@Slf4j
public class FunctionLoader implements FunctionCache {

    /**
     * Returns every non-archived row of the name that is either the head or belongs to the given
     * session, oldest id first; choose picks one of them.
     */
    private static final String SQL = "select f.id as f_id, f.name as f_name, f.type as f_type, f.log_level as f_log_level,"
            + " f.workSessionId as f_sid, f.head as f_head, f.profile_code as f_profile, rv.versionNumber as f_version,"
            + " rv.active as f_active, r.code as f_region, fi.*"
            + " from @HYP_FUNCTION f join @FunctionImpl fi on fi.id = f.implementation_id"
            + " left join @RegionVersion rv on rv.id = f.regionVersion_id left join @Region r on r.id = rv.region_id"
            + " where f.name = ? and f.archive = 0 and (f.head = 1 or f.workSessionId = ?) order by f.id";

    /**
     * Used when neither a legacy argument text nor formal argument rows give an argument list.
     */
    private static final String DEFAULT_ARGUMENTS = "ctx";

    private final JdbcAccess jdbc;
    /**
     * Example key: stored name "calc", version "2" and session 7 give "calc@2:7"; with no version
     * the key is "calc:7".
     */
    private final Map<String, FunctionDefinition> cache = new ConcurrentHashMap<>();
    /**
     * Listeners are called in the order they were registered.
     */
    private final List<Consumer<String>> invalidationListeners = new ArrayList<>();

    public FunctionLoader(JdbcAccess jdbc) {
        this.jdbc = jdbc;
    }

    public void addInvalidationListener(Consumer<String> listener) {
        invalidationListeners.add(listener);
    }

    /**
     * The definition stored under the given name for the uid's version and session, or null.
     */
    public FunctionDefinition load(Uid uid, String storedName) {
        // When versions are in effect the cache is neither read nor written, so every load queries
        // the database.
        boolean cacheable = !EffectiveSetup.hasVersions();
        String key = storedName + (uid.getVersion() != null ? "@" + uid.getVersion() : "") + ":" + uid.getSid();
        if (cacheable) {
            FunctionDefinition f = cache.get(key);
            if (f != null) {
                return f;
            }
        }
        Map<String, Object> row = choose(jdbc.queryForList(SQL, storedName, uid.getSid()), uid);
        // A missing function is not cached, so it is queried again on each load.
        if (row == null) {
            return null;
        }
        String level = (String) row.get("f_log_level");
        // Arguments come from the legacy text under either column name, then from the formal
        // argument rows of the implementation id, and finally default to "ctx".
        String args = firstText(row, "legacyArgs", "legacy_args");
        if (args == null || args.isBlank()) {
            args = formalArguments(ParameterLoader.num(row.get("id")));
        }
        // The definition's uid is the cache key and its name is the uid's code, not the stored
        // name; valueOf throws for a log level text that names no constant.
        FunctionDefinition f = FunctionDefinition.builder()
                .uid(key)
                .name(uid.getCode())
                .type((String) row.get("f_type"))
                .body(firstText(row, "body", "content", "script"))
                .arguments(args != null && !args.isBlank() ? args : DEFAULT_ARGUMENTS)
                .logLevel(level != null ? FunctionLogLevel.valueOf(level) : FunctionLogLevel.getDefault())
                .build();
        if (cacheable) {
            cache.put(key, f);
        }
        return f;
    }

    private static Map<String, Object> choose(List<Map<String, Object>> rows, Uid uid) {
        List<Map<String, Object>> pool = new ArrayList<>();
        // A session id above zero prefers that session's own non-head rows; the head rows are used
        // when there are none.
        if (uid.getSid() > 0) {
            rows.stream().filter(r -> !ParameterLoader.bool(r.get("f_head")) && ParameterLoader.num(r.get("f_sid")) == uid.getSid()).forEach(pool::add);
        }
        if (pool.isEmpty()) {
            rows.stream().filter(r -> ParameterLoader.bool(r.get("f_head"))).forEach(pool::add);
        }
        if (pool.isEmpty()) {
            return null;
        }
        String profile = (String) pool.get(0).get("f_profile");
        String region = pool.stream().map(r -> (String) r.get("f_region")).filter(r -> r != null).findFirst().orElse(null);
        // The wanted version comes from EffectiveSetup for the first row's profile and the first
        // region found, and otherwise from the uid.
        String wanted = region != null ? EffectiveSetup.getVersion(profile, region) : null;
        if (wanted == null) {
            wanted = uid.getVersion();
        }
        if (wanted != null) {
            String w = wanted;
            Map<String, Object> hit = pool.stream().filter(r -> w.equals(r.get("f_version"))).findFirst().orElse(null);
            // On a miss, null is returned only when the uid names its own version; otherwise the
            // fallback below applies.
            if (hit != null || uid.getVersion() != null) {
                return hit;
            }
        }
        // Fallback order: the first row without a version, then the first active row, then the
        // first row of the pool.
        return pool.stream().filter(r -> r.get("f_version") == null).findFirst()
                .orElse(pool.stream().filter(r -> ParameterLoader.bool(r.get("f_active"))).findFirst().orElse(pool.get(0)));
    }

    /**
     * The structured formal arguments of a function implementation as a bare-name list ("ctx, a, b"),
     * or null when it has none.
     */
    private String formalArguments(int implId) {
        // Example: rows ctx, a, b in arg_order give "ctx, a, b".
        List<String> names = jdbc.query("select name from @FunctionFormalArgument where function_impl_id = ? order by arg_order",
                rs -> rs.getString(1), implId);
        return names.isEmpty() ? null : String.join(", ", names);
    }

    private static String firstText(Map<String, Object> row, String... names) {
        for (String n : names) {
            Object v = row.get(n);
            if (v != null) {
                return v.toString();
            }
        }
        return null;
    }

    @Override
    public void invalidate(String uid) {
        // Every cached entry whose code matches is removed, whatever its version or session.
        String code = Uid.parse(uid).getCode();
        List<String> removed = new ArrayList<>();
        cache.keySet().removeIf(k -> {
            boolean hit = Uid.parse(k).getCode().equals(code);
            if (hit) {
                removed.add(k);
            }
            return hit;
        });
        // Listeners run only after the removal finishes, once for each removed key.
        removed.forEach(k -> invalidationListeners.forEach(l -> l.accept(k)));
    }

    @Override
    public void invalidate() {
        cache.clear();
        // A null key tells listeners that every entry was dropped.
        invalidationListeners.forEach(l -> l.accept(null));
    }

    @Override
    public int size() {
        return cache.size();
    }
}
