/*
 * Copies a license JPA entity into a LicenseDto through its builder, and both license queries use
 * it.
 */
package io.oblevik.core.license.query;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.domain.model.LicenseType;
import io.oblevik.core.license.infrastructure.persistence.jpa.entities.LicenseJPAEntity;

import jakarta.validation.constraints.NotNull;

class LicenseQueryMapper {
    @NotNull
    public LicenseDto mapToDto(@NotNull LicenseJPAEntity license) {
        // Every field goes across unchanged except type: a null type on the entity comes out as
        // LicenseType.PRODUCTION, so a row stored without a type reads as a production license and
        // callers never see a null type.
        return LicenseDto.builder()
                .id(license.getId())
                .validFrom(license.getValidFrom())
                .validTo(license.getValidTo())
                .licenseNumber(license.getLicenseNumber())
                .licensee(license.getLicensee())
                .permittedCpuCores(license.getPermittedCpuCores())
                .specialConditions(license.getSpecialConditions())
                .type(license.getType() == null ? LicenseType.PRODUCTION : license.getType())
                .build();
    }
}
