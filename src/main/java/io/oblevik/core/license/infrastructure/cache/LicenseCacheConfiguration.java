package io.oblevik.core.license.infrastructure.cache;

import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;
import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAPersistenceConfiguration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;

/**
 * The active licence is held in memory. The proxies named here are the ports the licence service
 * looks up by name; each wraps the JPA adapter of the same port, which is injected by its own bean
 * name so that a proxy never wraps itself.
 */
public class LicenseCacheConfiguration {

    @Bean
    ActiveLicenseCache activeLicenseCache() {
        return new ActiveLicenseCache();
    }

    @Bean
    SaveLicenseRepository saveLicenseCachingRepositoryProxy(
            ActiveLicenseCache activeLicenseCache,
            @Qualifier(LicenseJPAPersistenceConfiguration.SAVE_REPOSITORY) SaveLicenseRepository delegate) {
        return new SaveLicenseCachingRepositoryProxy(activeLicenseCache, delegate);
    }

    @Bean
    FindActiveLicenseRepository findActiveLicenseCachingRepositoryProxy(
            ActiveLicenseCache activeLicenseCache,
            @Qualifier(LicenseJPAPersistenceConfiguration.FIND_ACTIVE_REPOSITORY) FindActiveLicenseRepository delegate) {
        return new FindActiveLicenseCachingRepositoryProxy(activeLicenseCache, delegate);
    }

    @Bean
    DeleteLicensesByIdRepository deleteLicensesByIdCachingRepositoryProxy(
            ActiveLicenseCache activeLicenseCache,
            @Qualifier(LicenseJPAPersistenceConfiguration.DELETE_REPOSITORY) DeleteLicensesByIdRepository delegate) {
        return new DeleteLicensesByIdCachingRepositoryProxy(activeLicenseCache, delegate);
    }
}
