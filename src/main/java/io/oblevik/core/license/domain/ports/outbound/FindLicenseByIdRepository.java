/*
 * Outbound port that loads one stored licence by its id.
 */
package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

import java.util.Optional;

public interface FindLicenseByIdRepository {

    Optional<SignedLicense> findById(Integer id);
}
