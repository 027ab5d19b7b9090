/*
 * Builds the five JPA-backed adapters of the licence outbound ports as beans, one bean per port.
 * Every adapter receives the LicenseJPARepository, and all of them except the delete adapter also
 * receive the LicenseJPAMapper. The bean names are constants from
 * LicenseJPAPersistenceConfiguration, so any code that looks a bean up by name must use the same
 * constant.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import static io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAPersistenceConfiguration.DELETE_REPOSITORY;
import static io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAPersistenceConfiguration.FIND_ACTIVE_REPOSITORY;
import static io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAPersistenceConfiguration.FIND_BY_ID_REPOSITORY;
import static io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAPersistenceConfiguration.FIND_BY_NUMBER_REPOSITORY;
import static io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAPersistenceConfiguration.SAVE_REPOSITORY;

import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByNumberRepository;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;
import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAMapper;

import org.springframework.context.annotation.Bean;

/**
 * The JPA adapters of the licence ports. Save, find-active and delete are wrapped by the caching
 * proxies, which take them by these bean names.
 */
public class LicenseJPARepositoriesConfiguration {

    /**
     * Callers see only the SaveLicenseRepository port type. The JPA class behind it stays hidden
     * from them.
     */
    @Bean(SAVE_REPOSITORY)
    SaveLicenseRepository saveLicenseJPARepository(LicenseJPAMapper mapper, LicenseJPARepository repository) {
        return new SaveRepository(mapper, repository);
    }

    @Bean(FIND_ACTIVE_REPOSITORY)
    FindActiveLicenseRepository findActiveLicenseJPARepository(LicenseJPAMapper mapper, LicenseJPARepository repository) {
        return new FindActiveRepository(mapper, repository);
    }

    @Bean(DELETE_REPOSITORY)
    DeleteLicensesByIdRepository deleteLicensesByIdJPARepository(LicenseJPARepository repository) {
        // This is the only adapter built without the mapper. It receives just the repository.
        return new DeleteAllByIdRepository(repository);
    }

    /**
     * Find-by-id and find-by-number follow the same pattern. Each gets the mapper and the
     * repository and is exposed under its own constant name.
     */
    @Bean(FIND_BY_ID_REPOSITORY)
    FindLicenseByIdRepository findLicenseByIdJPARepository(LicenseJPAMapper mapper, LicenseJPARepository repository) {
        return new FindByIdRepository(mapper, repository);
    }

    @Bean(FIND_BY_NUMBER_REPOSITORY)
    FindLicenseByNumberRepository findLicenseByNumberJPARepository(LicenseJPAMapper mapper, LicenseJPARepository repository) {
        return new FindLicenseByNumberJPARepository(mapper, repository);
    }
}
