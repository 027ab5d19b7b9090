/*
 * Running counters for one SQL statement. add accumulates under the object lock, and copy takes a
 * consistent snapshot under the same lock. minus subtracts an earlier snapshot to give the
 * activity in between.
 */
package io.oblevik.runtime.profiler.jdbc;

import lombok.Getter;

/**
 * Execution statistics of one SQL statement.
 */
@Getter
public class QueryStat {

    private final String sql;
    private long count;
    private long totalNanos;
    private long maxNanos;

    public QueryStat(String sql) {
        this.sql = sql;
    }

    private QueryStat(String sql, long count, long totalNanos, long maxNanos) {
        this.sql = sql;
        this.count = count;
        this.totalNanos = totalNanos;
        this.maxNanos = maxNanos;
    }

    synchronized void add(long nanos) {
        count++;
        totalNanos += nanos;
        maxNanos = Math.max(maxNanos, nanos);
    }

    public synchronized QueryStat copy() {
        return new QueryStat(sql, count, totalNanos, maxNanos);
    }

    /**
     * What was added since the earlier snapshot (max is kept as is).
     */
    public QueryStat minus(QueryStat before) {
        QueryStat now = copy();
        // Count and total are differences: 10 executions and 50 ms now, minus 4 and 20 ms before,
        // gives 6 and 30 ms. Max cannot be separated per interval, so the current one is kept.
        return before == null ? now : new QueryStat(sql, now.count - before.count, now.totalNanos - before.totalNanos, now.maxNanos);
    }

    @Override
    public String toString() {
        return String.format("count=%d, total=%.3f ms, avg=%.3f ms, max=%.3f ms, sql=%s", count, totalNanos / 1e6,
                count == 0 ? 0.0 : totalNanos / 1e6 / count, maxNanos / 1e6, sql);
    }
}
