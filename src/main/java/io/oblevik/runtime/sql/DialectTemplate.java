package io.oblevik.runtime.sql;

import io.oblevik.runtime.sql.dialect.RuntimeDialect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

import lombok.Getter;

/**
 * Rewrites SQL templates for the current database and reads result columns by their bare
 * (lower-case) label.
 * <ul>
 * <li>{@code @name} (a letter or underscore, then letters, digits, underscores) is a table: it
 * becomes the dialect's physical table, qualified by the schema when one is set;</li>
 * <li>{@code $name} is a column: it becomes the dialect's rendering of that column.</li>
 * </ul>
 * Everything else, including quoted literals and quoted identifiers, is copied unchanged.
 */
public class DialectTemplate {

    @Getter
    private volatile RuntimeDialect dialect;
    @Getter
    private volatile String schema;

    public DialectTemplate(RuntimeDialect dialect) {
        this.dialect = dialect;
    }

    void setDialect(RuntimeDialect dialect) {
        this.dialect = dialect;
    }

    void setSchema(String schema) {
        this.schema = schema == null || schema.isBlank() ? null : schema.trim();
    }

    public String parse(String sql) {
        if (sql == null) {
            return null;
        }
        RuntimeDialect d = this.dialect;
        String s = this.schema;
        StringBuilder out = new StringBuilder(sql.length() + 16);
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = closingQuote(sql, i, c);
                out.append(sql, i, end);
                i = end;
            } else if ((c == '@' || c == '$') && i + 1 < n && isNameStart(sql.charAt(i + 1))) {
                int end = i + 1;
                while (end < n && isNamePart(sql.charAt(end))) {
                    end++;
                }
                String name = sql.substring(i + 1, end);
                out.append(c == '@' ? d.table(s, name) : d.column(name));
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    public String getString(ResultSet rs, String column) throws SQLException {
        return rs.getString(column);
    }

    public String getStringIntern(ResultSet rs, String column) throws SQLException {
        String value = rs.getString(column);
        return value == null ? null : value.intern();
    }

    public int getInt(ResultSet rs, String column) throws SQLException {
        return rs.getInt(column);
    }

    /**
     * Flags are stored as 0/1 numbers, booleans or texts; null reads as false.
     */
    public boolean getBoolean(ResultSet rs, String column) throws SQLException {
        Object value = rs.getObject(column);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number number) {
            return number.intValue() != 0;
        }
        String text = value.toString().trim().toLowerCase(Locale.ROOT);
        return text.equals("1") || text.equals("true") || text.equals("t") || text.equals("y") || text.equals("yes");
    }

    public Date getDate(ResultSet rs, String column) throws SQLException {
        Timestamp ts = rs.getTimestamp(column);
        return ts == null ? null : new Date(ts.getTime());
    }

    public Timestamp getTimestamp(ResultSet rs, String column) throws SQLException {
        return rs.getTimestamp(column);
    }

    /**
     * The enum constant stored by name; null or blank reads as null.
     */
    public <E extends Enum<E>> E getEnum(ResultSet rs, String column, Class<E> type) throws SQLException {
        String value = rs.getString(column);
        return value == null || value.isBlank() ? null : Enum.valueOf(type, value.trim());
    }

    private static int closingQuote(String sql, int start, char quote) {
        int i = start + 1;
        while (i < sql.length()) {
            if (sql.charAt(i) == quote) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return sql.length();
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
