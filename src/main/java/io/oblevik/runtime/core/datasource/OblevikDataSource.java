package io.oblevik.runtime.core.datasource;

/**
 * Where the engine reads its definitions from.
 */
public interface OblevikDataSource {

    JdbcAccess getJdbcAccess();

    DomainCacheDao getDomainCacheJdbcDao();
}
