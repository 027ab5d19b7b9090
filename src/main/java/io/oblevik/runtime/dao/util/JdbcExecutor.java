/*
 * Runs parameterised SQL for the runtime DAOs. Each call takes a connection from the interceptor,
 * binds the args in order, executes the statement and records the elapsed time with JdbcProfiler.
 * It then gives the connection back, and any SQLException leaves as an OblevikRuntimeException
 * whose message carries the SQL text.
 */
package io.oblevik.runtime.dao.util;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.profiler.jdbc.JdbcProfiler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Minimal JDBC access for runtime DAOs: statements with bound parameters, connections obtained
 * and released through the interceptor.
 */
public class JdbcExecutor {

    @FunctionalInterface
    public interface RowReader<T> {
        /**
         * Maps the row the result set currently points at; query calls it once per row, right
         * after each successful next().
         */
        T read(ResultSet rs) throws SQLException;
    }

    private final DataSource dataSource;
    private final ConnectionInterceptor interceptor;

    public JdbcExecutor(DataSource dataSource, ConnectionInterceptor interceptor) {
        this.dataSource = dataSource;
        this.interceptor = interceptor;
    }

    /**
     * Returns every mapped row in result-set order, or an empty list when nothing matches. The
     * finally block always releases the connection, and passes null when getConnection itself
     * threw.
     */
    public <T> List<T> query(String sql, RowReader<T> reader, Object... args) {
        Connection connection = null;
        try {
            connection = interceptor.getConnection(dataSource);
            // Timing starts after the connection is obtained, so waiting for it is excluded. It
            // covers preparing, executing and reading every row, and is recorded only when the
            // query succeeds.
            long t = System.nanoTime();
            try (PreparedStatement ps = prepare(connection, sql, args); ResultSet rs = ps.executeQuery()) {
                List<T> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(reader.read(rs));
                }
                JdbcProfiler.getSingleton().record(sql, System.nanoTime() - t);
                return result;
            }
        } catch (SQLException e) {
            throw new OblevikRuntimeException("query failed: " + sql, e);
        } finally {
            interceptor.releaseConnection(connection);
        }
    }

    /**
     * Returns the driver's affected-row count, with the same connection handling, timing and error
     * wrapping as query.
     */
    public int update(String sql, Object... args) {
        Connection connection = null;
        try {
            connection = interceptor.getConnection(dataSource);
            long t = System.nanoTime();
            try (PreparedStatement ps = prepare(connection, sql, args)) {
                int count = ps.executeUpdate();
                JdbcProfiler.getSingleton().record(sql, System.nanoTime() - t);
                return count;
            }
        } catch (SQLException e) {
            throw new OblevikRuntimeException("update failed: " + sql, e);
        } finally {
            interceptor.releaseConnection(connection);
        }
    }

    /**
     * Binds args to placeholders 1..n with setObject; with no args nothing is bound. If binding
     * fails, the statement is closed here because the caller's try-with-resources has not received
     * it yet.
     */
    private static PreparedStatement prepare(Connection connection, String sql, Object[] args) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }
}
