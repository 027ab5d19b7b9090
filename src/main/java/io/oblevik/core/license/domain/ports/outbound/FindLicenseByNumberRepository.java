/*
 * Outbound port that looks a licence up by its licence number.
 */
package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.License;

import java.util.Optional;

public interface FindLicenseByNumberRepository {

    Optional<License> findByLicenseNumber(String licenseNumber);
}
