/*
 * Immutable license event that carries only the Integer id of one license.
 */
package io.oblevik.core.license.domain.events;

import lombok.Value;

@Value
public class ActiveLicenseVerificationFailedEvent extends LicenseDomainEvent {
    Integer licenseId;
}
