/*
 * Adapts the license domain's outbound event port to the shared DomainEventPublisher; publish
 * hands each event straight through, adding no filtering, wrapping or extra state of its own.
 */
package io.oblevik.core.license.infrastructure;

import io.oblevik.common.infrastructure.events.DomainEventPublisher;
import io.oblevik.core.license.domain.events.LicenseDomainEvent;
import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;

import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class LicenseEventPublisherImpl implements LicenseEventPublisher {

    private final DomainEventPublisher domainEventPublisher;

    @Override
    public void publish(@NotNull LicenseDomainEvent domainEvent) {
        domainEventPublisher.publish(domainEvent);
    }

}
