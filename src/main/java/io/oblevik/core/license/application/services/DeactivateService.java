/*
 * Deactivates licenses by identifier. The ids from the request are wrapped in a use-case command,
 * and the caller always gets back an empty response object that carries no result from the use
 * case.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.DeactivateLicensesRequestDto;
import io.oblevik.core.license.application.services.dto.DeactivateLicensesResponseDto;
import io.oblevik.core.license.domain.ports.inbound.DeactivateLicensesUseCase;

import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

interface DeactivateService {

    @NotNull
    DeactivateLicensesResponseDto deactivate(@NotNull DeactivateLicensesRequestDto requestDto);

    @RequiredArgsConstructor
    class Default implements DeactivateService {

        private final DeactivateLicensesUseCase useCase;

        @Override
        @NotNull
        public DeactivateLicensesResponseDto deactivate(@NotNull DeactivateLicensesRequestDto requestDto) {
            // Nothing from this call is read, so the response does not say which ids were
            // affected.
            useCase.deactivate(new DeactivateLicensesUseCase.Command(requestDto.getIds()));
            return new DeactivateLicensesResponseDto();
        }
    }
}
