/*
 * Immutable license event that carries a list of license ids, so one event covers several
 * licenses.
 */
package io.oblevik.core.license.domain.events;

import java.util.List;

import lombok.Value;

@Value
public class LicensesDeactivatedEvent extends LicenseDomainEvent {

    List<Integer> ids;
}
