/*
 * Spring configuration for the core module. It enables Spring Data JPA repositories in four
 * packages, imports the license and diagnostic configurations, and registers an
 * OblevikUserDetailsService built from the user DAO, the users cache and the user mapper.
 */
package io.oblevik.core.configuration;

import io.oblevik.common.security.OblevikUserDetailsService;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.security.mapper.SystemUserMapper;
import io.oblevik.core.diagnostic.DiagnosticConfiguration;
import io.oblevik.core.license.LicenseConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * A repository interface in a package missing from basePackages gets no generated implementation,
 * so a new DAO package must be added to that list before its interfaces can be injected.
 */
@Configuration
@EnableJpaRepositories(basePackages = {"io.oblevik.core.dao","io.oblevik.core.mp.dao","io.oblevik.core.diagnostic.dao", "io.oblevik.core.snapshot.async.dao"})
@Import({LicenseConfiguration.class, DiagnosticConfiguration.class})
public class OblevikCoreConfiguration {
    //Configure beans and other spring config stuff.

    @Primary
    @Bean
    public OblevikUserDetailsService oblevikUserDetailsService(UserManagementDao usersManagementDao, UsersCacheManager userCache, SystemUserMapper userMapper) {
        // @Primary makes this instance the one injected when more than one
        // OblevikUserDetailsService bean exists.
        return new OblevikUserDetailsService(usersManagementDao, userCache, userMapper);
    }

}
