package io.oblevik.core.license.infrastructure.persistence.jpa;

import io.oblevik.core.license.infrastructure.persistence.jpa.repositories.LicenseJPARepositoriesConfiguration;
import io.oblevik.core.license.infrastructure.persistence.jpa.repositories.LicenseJPARepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Licences are stored in table LICENSE. The Spring Data repository lives outside the core
 * repository packages, so it is enabled here; the port adapters over it are defined in their own
 * package, under the bean names below.
 */
@EnableJpaRepositories(basePackageClasses = LicenseJPARepository.class)
@Import(LicenseJPARepositoriesConfiguration.class)
public class LicenseJPAPersistenceConfiguration {

    public static final String SAVE_REPOSITORY = "saveLicenseJPARepository";
    public static final String FIND_ACTIVE_REPOSITORY = "findActiveLicenseJPARepository";
    public static final String DELETE_REPOSITORY = "deleteLicensesByIdJPARepository";
    public static final String FIND_BY_ID_REPOSITORY = "findLicenseByIdJPARepository";
    public static final String FIND_BY_NUMBER_REPOSITORY = "findLicenseByNumberJPARepository";

    @Bean
    LicenseJPAMapper licenseJPAMapper() {
        return new LicenseJPAMapper();
    }
}
