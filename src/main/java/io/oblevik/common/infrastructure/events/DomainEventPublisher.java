package io.oblevik.common.infrastructure.events;

import io.oblevik.common.domain.events.DomainEvent;

/**
 * Port through which domain events leave the domain.
 */
public interface DomainEventPublisher {

    void publish(DomainEvent event);
}
