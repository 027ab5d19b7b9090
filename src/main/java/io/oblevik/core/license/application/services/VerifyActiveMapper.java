/*
 * Builds the verify-active response and allows for the case where there is no license to map.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.application.services.dto.VerifyActiveLicenseResponseDto;
import io.oblevik.core.license.domain.model.SignedLicense;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class VerifyActiveMapper {

    private final LicenseMapper licenseMapper;

    VerifyActiveLicenseResponseDto mapToResponse(SignedLicense signedLicense) {
        // A null signed license gives a response whose licenseDto is null, instead of the
        // NullPointerException that LicenseMapper would throw.
        LicenseDto licenseDto = Optional.ofNullable(signedLicense)
                .map(licenseMapper::mapToDto)
                .orElse(null);
        return VerifyActiveLicenseResponseDto.builder()
                .licenseDto(licenseDto)
                .build();
    }
}
