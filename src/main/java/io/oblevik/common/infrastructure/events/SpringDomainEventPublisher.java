package io.oblevik.common.infrastructure.events;

import io.oblevik.common.domain.events.DomainEvent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;

/**
 * Hands each event to Spring as a payload event, so @EventListener and @TransactionalEventListener
 * methods taking the event type receive it (transactional ones in the publishing transaction).
 */
@Slf4j
@RequiredArgsConstructor
public class SpringDomainEventPublisher implements DomainEventPublisher {

    private final ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void publish(DomainEvent event) {
        log.debug("publishing domain event {}", event);
        applicationEventPublisher.publishEvent(event);
    }
}
