/*
 * Outbound port through which licence domain events leave the domain.
 */
package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.events.LicenseDomainEvent;

public interface LicenseEventPublisher {

    void publish(LicenseDomainEvent domainEvent);
}
