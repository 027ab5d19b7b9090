/*
 * Immutable license event that carries the whole signed license, signature bytes included.
 */
package io.oblevik.core.license.domain.events;

import io.oblevik.core.license.domain.model.SignedLicense;

import lombok.Value;

@Value
public class LicenseActivatedEvent extends LicenseDomainEvent {

    SignedLicense license;

}
