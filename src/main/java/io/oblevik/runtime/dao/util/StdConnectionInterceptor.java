package io.oblevik.runtime.dao.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Plain variant without a transaction manager: a fresh connection from the data source, closed on
 * release.
 */
@Slf4j
public class StdConnectionInterceptor implements ConnectionInterceptor {

    @Override
    public Connection getConnection(DataSource dataSource) throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public void releaseConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            log.warn("could not close connection", e);
        }
    }
}
