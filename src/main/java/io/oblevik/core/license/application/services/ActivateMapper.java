/*
 * Wraps a signed license in an activation response, and leaves all field copying to the shared
 * LicenseMapper so this output has the same license fields as the verify responses.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.ActivateLicenseResponseDto;
import io.oblevik.core.license.domain.model.SignedLicense;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class ActivateMapper {

    private final LicenseMapper licenseMapper;

    ActivateLicenseResponseDto mapToResponse(SignedLicense signedLicense) {
        return ActivateLicenseResponseDto.builder()
                .licenseDto(licenseMapper.mapToDto(signedLicense))
                .build();
    }
}
