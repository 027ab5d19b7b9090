package io.oblevik.runtime.sql;

import io.oblevik.runtime.sql.dialect.HsqlRuntimeDialect;
import io.oblevik.runtime.sql.dialect.MySQLRuntimeDialect;
import io.oblevik.runtime.sql.dialect.RuntimeDialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds the one DialectTemplate of the process. It is usable at once (HSQLDB rendering, no
 * schema), so DAOs may take it in field initialisers; DialectConfiguration switches it to the
 * database behind the "dataSource" bean while the context starts, before any query runs.
 */
@Slf4j
public final class DialectRegistry {

    private static final DialectTemplate TEMPLATE = new DialectTemplate(new HsqlRuntimeDialect());

    private DialectRegistry() {
    }

    public static DialectTemplate getDialectTemplate() {
        return TEMPLATE;
    }

    public static void setDialect(RuntimeDialect dialect) {
        TEMPLATE.setDialect(dialect);
        log.info("sql dialect set to {}", dialect);
    }

    public static void setDbSchema(String schema) {
        TEMPLATE.setSchema(schema);
    }

    /**
     * The dialect for a database product name as reported by JDBC metadata.
     */
    public static RuntimeDialect forProductName(String productName) {
        String name = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
        if (name.contains("mysql") || name.contains("mariadb")) {
            return new MySQLRuntimeDialect();
        }
        if (!name.contains("hsql")) {
            log.warn("no dedicated sql dialect for database '{}', using standard rendering", productName);
        }
        return new HsqlRuntimeDialect();
    }

    /**
     * Picks the dialect from the product name of a connection of the data source.
     */
    public static RuntimeDialect detect(DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            return forProductName(connection.getMetaData().getDatabaseProductName());
        }
    }
}
