/*
 * Wraps a verified signed license in a verify response through the shared LicenseMapper. Unlike
 * VerifyActiveMapper, it does not guard against a null license.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.VerifyLicenseResponseDto;
import io.oblevik.core.license.domain.model.SignedLicense;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class VerifyMapper {

    private final LicenseMapper licenseMapper;

    VerifyLicenseResponseDto mapToResponse(SignedLicense signedLicense) {
        return VerifyLicenseResponseDto.builder()
                .licenseDto(licenseMapper.mapToDto(signedLicense))
                .build();
    }
}
