/*
 * Verifies whatever license is currently active and returns it as a response. The Default
 * implementation passes the use case's result, including a null result, straight to
 * VerifyActiveMapper.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.VerifyActiveLicenseResponseDto;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.ports.inbound.VerifyActiveLicenseUseCase;

import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

public interface VerifyActiveService {

    /***
     * Verifies the currently active license.
     *
     * @return Verified and decoded active license.
     */
    @NotNull
    VerifyActiveLicenseResponseDto verifyActive() throws LicenseNotValidException;

    @RequiredArgsConstructor
    class Default implements VerifyActiveService {

        private final VerifyActiveMapper verifyActiveMapper;
        private final VerifyActiveLicenseUseCase useCase;


        @Override
        @NotNull
        public VerifyActiveLicenseResponseDto verifyActive() throws LicenseNotValidException {
            // Exceptions from the use case, such as LicenseNotValidException, propagate to the
            // caller. Only a null result becomes an empty response.
            return verifyActiveMapper.mapToResponse(useCase.verify());
        }
    }
}
