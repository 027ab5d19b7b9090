/*
 * Starts the Spring Boot application; @EnableAsync turns on asynchronous execution for @Async
 * methods across the context.
 */
package io.oblevik;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@SpringBootApplication
public class OblevikApplication {

    public static void main(String[] args) {
        SpringApplication.run(OblevikApplication.class, args);
    }
}
