package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Package-private, so only code in this package can create it; the JPA repository arrives through
 * the Lombok-generated constructor.
 */
@RequiredArgsConstructor
class DeleteAllByIdRepository implements DeleteLicensesByIdRepository {

    private final LicenseJPARepository licenseJPARepository;

    /**
     * Delete license or licenses specified by given list of ID's
     *
     * @param ids list of license ID's to remove
     */
    @Override
    public void deleteAllById(@NotNull List<Integer> ids) {
        // A derived delete in Spring Data loads the matching entities and removes them one by one.
        licenseJPARepository.deleteByIdIn(ids);
    }

}
