package io.oblevik.common.infrastructure;

import io.oblevik.common.infrastructure.events.DomainEventPublisher;
import io.oblevik.common.infrastructure.events.SpringDomainEventPublisher;
import io.oblevik.common.security.dao.UserManagementDao;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Infrastructure shared by the modules: the DomainEventPublisher, and the repositories of
 * io.oblevik.common.security.dao, which lie outside the packages the core configuration enables.
 * The common entities are found by the application's default entity scan (package io.oblevik); an
 * explicit @EntityScan here would replace that scan and lose the core entities.
 */
@Configuration
@EnableJpaRepositories(basePackageClasses = UserManagementDao.class)
public class CommonInfrastructureConfiguration {

    @Bean
    public DomainEventPublisher domainEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        return new SpringDomainEventPublisher(applicationEventPublisher);
    }
}
