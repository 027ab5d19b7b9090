/*
 * Runs parameterised SQL against one data source for the engine's DAOs. Everything goes through
 * query: it rewrites the table markers, borrows a connection from the interceptor, binds the
 * arguments by position, maps each row, and always hands the connection back in finally.
 * queryForList builds its row maps on top of query. The schema can be changed through the setter
 * at any time, and the change applies to every later call because qualify reads it anew each time.
 */
package io.oblevik.runtime.core.datasource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import lombok.Getter;
import lombok.Setter;

/**
 * Plain JDBC for the engine's DAOs: connections come from and go back to the interceptor, values
 * are bound as parameters, and {@code @table} names are qualified with the schema when one is set.
 */
public class JdbcAccess {

    @Getter
    private final DataSource dataSource;
    @Getter
    private final ConnectionInterceptor interceptor;
    @Getter
    @Setter
    private String schema;

    public JdbcAccess(DataSource dataSource, ConnectionInterceptor interceptor) {
        this.dataSource = dataSource;
        this.interceptor = interceptor;
    }

    @FunctionalInterface
    public interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * Returns rows in result-set order, or an empty list when nothing matches. A SQLException is
     * wrapped together with the qualified SQL text.
     */
    public <T> List<T> query(String sql, RowMapper<T> mapper, Object... args) {
        String q = qualify(sql);
        // Starts as null so that finally releases a connection only if getConnection actually
        // returned one.
        Connection con = null;
        try {
            con = interceptor.getConnection(dataSource);
            try (PreparedStatement ps = con.prepareStatement(q)) {
                for (int i = 0; i < args.length; i++) {
                    // JDBC parameters are 1-based, so args[0] binds the first "?".
                    ps.setObject(i + 1, args[i]);
                }
                List<T> result = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(mapper.map(rs));
                    }
                }
                return result;
            }
        } catch (SQLException e) {
            throw new OblevikRuntimeException("query failed: " + q + ": " + e.getMessage(), e);
        } finally {
            if (con != null) {
                // Runs on success, on SQLException and on a failing mapper alike.
                interceptor.releaseConnection(con);
            }
        }
    }

    /**
     * Rows as maps keyed by column label; lookups ignore case.
     */
    public List<Map<String, Object>> queryForList(String sql, Object... args) {
        return query(sql, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            // Case-insensitive keys, so labels "ID" and "id" collapse into one entry and the later
            // column wins. Keys iterate in label order, not in column order.
            Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                if (v instanceof java.sql.Clob) {
                    // Stores the Clob's content as a String instead of the Clob object.
                    v = rs.getString(i);
                }
                row.put(md.getColumnLabel(i), v);
            }
            return row;
        }, args);
    }

    /**
     * Replaces each "@name" table marker by the (schema-qualified) table name.
     */
    public String qualify(String sql) {
        // For example, schema " app " gives the prefix "app.", so "@WorkSession" becomes
        // "app.WorkSession". A null or blank schema leaves just "WorkSession".
        String prefix = schema != null && !schema.isBlank() ? schema.trim() + "." : "";
        // quoteReplacement keeps "$" or "\" in a schema literal. Every "@" followed by an
        // identifier is rewritten, wherever it occurs in the text.
        return sql.replaceAll("@([A-Za-z_][A-Za-z0-9_]*)", java.util.regex.Matcher.quoteReplacement(prefix) + "$1");
    }
}
