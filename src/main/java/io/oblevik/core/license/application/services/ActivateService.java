/*
 * Turns an activation request into an activation response. The license string from the request
 * becomes a use-case command, the use case returns a signed license, and ActivateMapper converts
 * that license into the response DTO.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.ActivateLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.ActivateLicenseResponseDto;
import io.oblevik.core.license.domain.ports.inbound.ActivateLicenseUseCase;

import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

interface ActivateService {

    @NotNull
    ActivateLicenseResponseDto activate(@NotNull ActivateLicenseRequestDto requestDto);

    @RequiredArgsConstructor
    class Default implements ActivateService {

        private final ActivateMapper activateMapper;
        private final ActivateLicenseUseCase useCase;

        @Override
        @NotNull
        public ActivateLicenseResponseDto activate(@NotNull ActivateLicenseRequestDto requestDto) {
            // The use case's exceptions are not caught here, so they reach the caller unchanged.
            var license = useCase.activate(new ActivateLicenseUseCase.Command(requestDto.getLicense()));
            return activateMapper.mapToResponse(license);
        }
    }
}
