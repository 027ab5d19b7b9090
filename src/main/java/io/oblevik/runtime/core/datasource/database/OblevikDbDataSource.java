/*
 * Builds the database-backed source from a DataSource and a connection interceptor. One JdbcAccess
 * is created and shared with the DomainCacheDao, and setDbSchema pushes the schema to that
 * JdbcAccess and to DialectRegistry together.
 */
package io.oblevik.runtime.core.datasource.database;

import javax.sql.DataSource;

import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.core.datasource.JdbcAccess;
import io.oblevik.runtime.core.datasource.OblevikDataSource;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.sql.DialectRegistry;

import lombok.Getter;

/**
 * The database-backed engine data source: connections through the interceptor, tables in the
 * optional schema.
 */
@Getter
public class OblevikDbDataSource implements OblevikDataSource {

    private final DataSource dataSource;
    private final ConnectionInterceptor connectionInterceptor;
    private final JdbcAccess jdbcAccess;
    private final DomainCacheDao domainCacheJdbcDao;

    public OblevikDbDataSource(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        this.dataSource = dataSource;
        this.connectionInterceptor = connectionInterceptor;
        this.jdbcAccess = new JdbcAccess(dataSource, connectionInterceptor);
        // Shares the same JdbcAccess, so a later schema change also qualifies the DAO's queries.
        this.domainCacheJdbcDao = new DomainCacheDao(jdbcAccess);
    }

    public void setDbSchema(String schema) {
        jdbcAccess.setSchema(schema);
        // Also passed to DialectRegistry through its static setter.
        DialectRegistry.setDbSchema(schema);
    }

    public String getDbSchema() {
        // Returns the schema as stored, untrimmed; qualify trims it only when it builds the
        // prefix.
        return jdbcAccess.getSchema();
    }
}
