/*
 * Empty base type that places the license events here under the shared DomainEvent type.
 */
package io.oblevik.core.license.domain.events;

import io.oblevik.common.domain.events.DomainEvent;

public class LicenseDomainEvent extends DomainEvent {
}
