/*
 * Persists a domain SignedLicense by mapping it to a JPA entity, saving it, and mapping the saved
 * entity back to the domain.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;
import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAMapper;
import io.oblevik.core.license.infrastructure.persistence.jpa.entities.LicenseJPAEntity;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class SaveRepository implements SaveLicenseRepository {

    private final LicenseJPAMapper licenseJPAMapper;
    private final LicenseJPARepository licenseJPARepository;

    /**
     * Saves or updates given license
     *
     * @param license signed license to set
     */
    @Override
    public SignedLicense save(@NonNull SignedLicense license) {
        LicenseJPAEntity licenseJPAEntity = licenseJPAMapper.mapFromDomain(license);
        // The entity returned by save is mapped instead of the input, because it carries any
        // generated id and may be a different, merged instance.
        return licenseJPAMapper.mapToDomain(licenseJPARepository.save(licenseJPAEntity));
    }

}
