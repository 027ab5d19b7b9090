package io.oblevik.core.license.query;

import io.oblevik.core.license.infrastructure.persistence.jpa.repositories.LicenseJPARepository;

import org.springframework.context.annotation.Bean;

/**
 * Read side of the licences (the stored rows as DTOs, unverified), used by the expiry notifier.
 */
public class LicenseQueryConfiguration {

    @Bean
    LicenseQueryRepository licenseQueryRepository(LicenseJPARepository licenseJPARepository) {
        LicenseQueryMapper mapper = new LicenseQueryMapper();
        return new LicenseQueryRepository(
                new FindByIdQuery.Query(mapper, licenseJPARepository),
                new FindAllQuery.Query(mapper, licenseJPARepository));
    }
}
