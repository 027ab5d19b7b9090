/*
 * Loads every license row through the JPA repository and turns each one into a LicenseDto with the
 * shared LicenseQueryMapper. The nested Query is the implementation of this contract, and
 * LicenseQueryRepository forwards findAll calls to a FindAllQuery.
 */
package io.oblevik.core.license.query;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.infrastructure.persistence.jpa.repositories.LicenseJPARepository;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;

interface FindAllQuery {
    @NotNull
    List<LicenseDto> findAll();

    @RequiredArgsConstructor
    class Query implements FindAllQuery {

        private final LicenseQueryMapper licenseQueryMapper;
        private final LicenseJPARepository licenseRepository;

        @Override
        @NotNull
        public List<LicenseDto> findAll() {
            // The repository hands back an Iterable, so its spliterator is wrapped in a sequential
            // stream; an empty table gives an empty list, not null.
            return StreamSupport.stream(licenseRepository.findAll().spliterator(), false)
                    .map(licenseQueryMapper::mapToDto)
                    .collect(Collectors.toList());
        }
    }
}
