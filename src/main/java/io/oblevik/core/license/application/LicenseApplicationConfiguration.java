/*
 * Spring configuration that registers the license watcher and expiry notifier as beans. It imports
 * LicenseServiceConfiguration to supply the LicenseService the watcher needs, and needs a
 * LicenseQueryRepository bean for the notifier.
 */
package io.oblevik.core.license.application;

import io.oblevik.core.license.application.services.LicenseService;
import io.oblevik.core.license.application.services.LicenseServiceConfiguration;
import io.oblevik.core.license.query.LicenseQueryRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@Import(LicenseServiceConfiguration.class)
public class LicenseApplicationConfiguration {

    @Bean
    ActiveLicenseWatcher activeLicenseWatcher(LicenseService licenseService) {
        return new ActiveLicenseWatcher(licenseService);
    }

    @Bean
    LicenseExpiryNotifier licenseExpiryNotifier(LicenseQueryRepository licenseQueryRepository) {
        return new LicenseExpiryNotifier(licenseQueryRepository);
    }
}
