/*
 * Finds a license by its license number through a Spring Data derived query and maps the entity to
 * the domain model.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.domain.model.License;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByNumberRepository;
import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAMapper;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FindLicenseByNumberJPARepository implements FindLicenseByNumberRepository {

    private final LicenseJPAMapper licenseJPAMapper;
    private final LicenseJPARepository licenseJPARepository;

    @Override
    public Optional<License> findByLicenseNumber(String licenseNumber) {
        // If more than one row shares the number, the derived single-result query throws instead
        // of picking one.
        return licenseJPARepository.findByLicenseNumber(licenseNumber).map(licenseJPAMapper::mapToDomain);
    }

}
