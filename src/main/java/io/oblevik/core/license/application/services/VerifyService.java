/*
 * Verifies a license that is supplied in encoded form. The request's encoded string becomes a
 * use-case command, and VerifyMapper maps the signed license that the use case returns into a
 * response.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.VerifyLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.VerifyLicenseResponseDto;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.ports.inbound.VerifyLicenseUseCase;

import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

interface VerifyService {

    @NotNull
    VerifyLicenseResponseDto verify(@NotNull VerifyLicenseRequestDto requestDto) throws LicenseNotValidException;

    @RequiredArgsConstructor
    class Default implements VerifyService {

        private final VerifyMapper verifyMapper;
        private final VerifyLicenseUseCase useCase;

        @Override
        @NotNull
        public VerifyLicenseResponseDto verify(@NotNull VerifyLicenseRequestDto requestDto) throws LicenseNotValidException {
            // The input is the encoded license itself rather than an id, so no lookup happens in
            // this method. A LicenseNotValidException from the use case propagates unchanged.
            var verifiedLicense = useCase.verify(new VerifyLicenseUseCase.Command(requestDto.getEncodedLicense()));
            return verifyMapper.mapToResponse(verifiedLicense);
        }
    }
}
