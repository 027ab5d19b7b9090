package io.oblevik.runtime.dao.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * How runtime DAOs obtain and give back JDBC connections.
 */
public interface ConnectionInterceptor {

    Connection getConnection(DataSource dataSource) throws SQLException;

    void releaseConnection(Connection connection);
}
