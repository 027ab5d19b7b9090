/*
 * Adapts the CrudRepository primary-key lookup to the domain port, converting a found entity with
 * LicenseJPAMapper and leaving a miss as an empty Optional.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByIdRepository;
import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAMapper;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class FindByIdRepository implements FindLicenseByIdRepository {

    private final LicenseJPAMapper licenseJPAMapper;
    private final LicenseJPARepository licenseJPARepository;

    /**
     * Finds license specified by given id
     *
     * @param id license ID
     * @return found license or empty optional
     */
    @Override
    public Optional<SignedLicense> findById(@NotNull Integer id) {
        // Spring Data rejects a null id with IllegalArgumentException, so the NotNull contract
        // matters; mapping runs only when a row exists.
        return licenseJPARepository.findById(id).map(licenseJPAMapper::mapToDomain);
    }

}
