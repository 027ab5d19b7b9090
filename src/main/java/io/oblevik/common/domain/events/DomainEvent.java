package io.oblevik.common.domain.events;

/**
 * Base of the events that domain use cases publish through DomainEventPublisher.
 */
public abstract class DomainEvent {
}
