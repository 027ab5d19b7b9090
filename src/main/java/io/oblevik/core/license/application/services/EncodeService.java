/*
 * Produces the encoded form of a stored license that is identified by id. The request's license id
 * becomes a use-case command, and the encoded license the use case returns is placed into a
 * response DTO.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.EncodeLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.EncodeLicenseResponseDto;
import io.oblevik.core.license.domain.model.LicenseNotFoundException;
import io.oblevik.core.license.domain.ports.inbound.EncodeLicenseUseCase;

import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

interface EncodeService {

    @NotNull
    EncodeLicenseResponseDto encode(@NotNull EncodeLicenseRequestDto request);

    @RequiredArgsConstructor
    class Default implements EncodeService {

        private final EncodeLicenseUseCase useCase;

        @Override
        @NotNull
        public EncodeLicenseResponseDto encode(@NotNull EncodeLicenseRequestDto request) throws LicenseNotFoundException {
            // Exceptions from the use case pass straight through to the caller, including the
            // LicenseNotFoundException that this signature lists.
            var encodedLicense = useCase.encode(new EncodeLicenseUseCase.Command(request.getLicenseId()));

            return EncodeLicenseResponseDto.builder()
                    .encodedLicense(encodedLicense)
                    .build();
        }
    }
}
