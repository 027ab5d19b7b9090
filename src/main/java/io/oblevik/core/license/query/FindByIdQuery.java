/*
 * Looks up one license by id in the JPA repository and converts it to a LicenseDto with the shared
 * mapper, giving an empty Optional when no row matches.
 */
package io.oblevik.core.license.query;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.infrastructure.persistence.jpa.repositories.LicenseJPARepository;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

interface FindByIdQuery {
    Optional<LicenseDto> findById(@NotNull Integer licenseId);

    @RequiredArgsConstructor
    class Query implements FindByIdQuery {

        private final LicenseQueryMapper licenseQueryMapper;
        private final LicenseJPARepository licenseRepository;

        @Override
        public Optional<LicenseDto> findById(@NotNull Integer licenseId) {
            // Optional.map runs the mapper only when a row was found.
            return licenseRepository.findById(licenseId).map(licenseQueryMapper::mapToDto);
        }
    }
}
