/*
 * Spring configuration that assembles the license infrastructure by importing the encoding,
 * persistence, key, XML, cache and common configurations, and exposes the license event port as a
 * bean.
 */
package io.oblevik.core.license.infrastructure;

import io.oblevik.common.infrastructure.CommonInfrastructureConfiguration;
import io.oblevik.common.infrastructure.events.DomainEventPublisher;
import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;
import io.oblevik.core.license.infrastructure.cache.LicenseCacheConfiguration;
import io.oblevik.core.license.infrastructure.encoding.LicenseEncodingConfiguration;
import io.oblevik.core.license.infrastructure.keys.LicenseKeysConfiguration;
import io.oblevik.core.license.infrastructure.persistence.LicensePersistenceConfiguration;
import io.oblevik.core.license.infrastructure.xml.LicenseXMLConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@Import({
        LicenseEncodingConfiguration.class,
        LicensePersistenceConfiguration.class,
        LicenseKeysConfiguration.class,
        LicenseXMLConfiguration.class,
        LicenseCacheConfiguration.class,
        CommonInfrastructureConfiguration.class
})
public class LicenseInfrastructureConfiguration {

    // The implementation class is package-private, so this factory method is how other packages
    // get a LicenseEventPublisher; Spring supplies the DomainEventPublisher argument from the
    // context.
    @Bean
    LicenseEventPublisher licenseEventPublisher(DomainEventPublisher domainEventPublisher) {
        return new LicenseEventPublisherImpl(domainEventPublisher);
    }
}
