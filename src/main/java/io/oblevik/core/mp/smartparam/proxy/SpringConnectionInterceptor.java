/*
 * Adapts the engine's ConnectionInterceptor hook to Spring's DataSourceUtils. Connections are
 * therefore obtained and released the Spring way, which reuses a connection bound to an active
 * Spring-managed transaction when one exists.
 */
package io.oblevik.core.mp.smartparam.proxy;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.stereotype.Component;

/**
 * Connection interceptor that delegates obtaining and releasing connections
 * to Spring's {@link DataSourceUtils}.
 */
@Component
public class SpringConnectionInterceptor implements ConnectionInterceptor {

  @Getter
  private final DataSource dataSource;

  @Autowired
  public SpringConnectionInterceptor(@Qualifier("dataSource") DataSource dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * Fetches from the data source passed in, while releaseConnection below always releases against
   * the injected bean qualified as dataSource.
   */
  public Connection getConnection(DataSource dataSource) throws SQLException {
    return DataSourceUtils.doGetConnection(dataSource);
  }

  public void releaseConnection(Connection connection) {
    DataSourceUtils.releaseConnection(connection, dataSource);
  }
}
