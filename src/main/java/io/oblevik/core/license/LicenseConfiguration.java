package io.oblevik.core.license;

import io.oblevik.core.license.application.LicenseApplicationConfiguration;
import io.oblevik.core.license.infrastructure.LicenseInfrastructureConfiguration;
import io.oblevik.core.license.query.LicenseQueryConfiguration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The whole licence module: the licence service and its scheduled watchers, the infrastructure
 * behind its ports (encoding, keys, storage, cache) and the read side.
 */
@Configuration
@Import({
        LicenseApplicationConfiguration.class,
        LicenseInfrastructureConfiguration.class,
        LicenseQueryConfiguration.class
})
public class LicenseConfiguration {
}
