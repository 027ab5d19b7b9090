/*
 * Starts the full Spring Boot context and checks that the bean named dataSource connects to an
 * HSQLDB database.
 */
package io.oblevik;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import javax.sql.DataSource;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest
class OblevikApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStartsOnHsqldb() throws Exception {
        // The connection is opened in try-with-resources so it is closed after the metadata check.
        try (var connection = context.getBean("dataSource", DataSource.class).getConnection()) {
            assertThat(connection.getMetaData().getDatabaseProductName()).isEqualTo("HSQL Database Engine");
        }
    }
}
