package io.oblevik.runtime.sql;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Exposes the shared DialectTemplate as a bean, after fitting it to the database of the
 * "dataSource" bean and to the optional schema (property oblevik.database.schema).
 */
@Configuration
public class DialectConfiguration {

    @Bean
    public DialectTemplate dialectTemplate(@Qualifier("dataSource") DataSource dataSource,
                                           @Value("${oblevik.database.schema:}") String schema) throws SQLException {
        DialectRegistry.setDialect(DialectRegistry.detect(dataSource));
        DialectRegistry.setDbSchema(schema);
        return DialectRegistry.getDialectTemplate();
    }
}
