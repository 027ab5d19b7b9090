package io.oblevik.runtime.profiler.jdbc;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * JVM-wide statistics per SQL statement, keyed by the hash of the statement text; the runtime's JDBC code reports
 * each execution with {@link #record(String, long)}.
 */
public final class JdbcProfiler {

    private static final JdbcProfiler SINGLETON = new JdbcProfiler();

    private final Map<Integer, QueryStat> stats = new ConcurrentHashMap<>();

    private JdbcProfiler() {
    }

    public static JdbcProfiler getSingleton() {
        return SINGLETON;
    }

    public void record(String sql, long nanos) {
        if (sql != null) {
            stats.computeIfAbsent(sql.hashCode(), k -> new QueryStat(sql)).add(nanos);
        }
    }

    /**
     * A snapshot of independent copies, unaffected by later executions.
     */
    public Map<Integer, QueryStat> getCurrentStats() {
        Map<Integer, QueryStat> copy = new HashMap<>();
        stats.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }

    /**
     * Logs the statements that took most time since the snapshot, at most top of them.
     */
    public void printDiff(Logger log, Map<Integer, QueryStat> before, int top) {
        Map<Integer, QueryStat> previous = before == null ? Map.of() : before;
        var diffs = stats.entrySet().stream()
                .map(e -> e.getValue().minus(previous.get(e.getKey())))
                .filter(d -> d.getCount() > 0)
                .sorted(Comparator.comparingLong(QueryStat::getTotalNanos).reversed())
                .toList();
        log.info("jdbc profiler: {} statement(s) executed since the snapshot, top {} by time:", diffs.size(), top);
        diffs.stream().limit(Math.max(top, 0)).forEach(d -> log.info("  {}", d));
    }
}
