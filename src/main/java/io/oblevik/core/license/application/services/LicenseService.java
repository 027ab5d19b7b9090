/*
 * A single public front for the five licensing operations. It implements each operation interface
 * and forwards every call to the matching delegate inside a Spring transaction. All of those
 * interfaces except VerifyActiveService are package-private, so outside code reaches them only
 * through this class. Each method returns the delegate's result as it is and lets the delegate's
 * exceptions propagate.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.ActivateLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.ActivateLicenseResponseDto;
import io.oblevik.core.license.application.services.dto.DeactivateLicensesRequestDto;
import io.oblevik.core.license.application.services.dto.DeactivateLicensesResponseDto;
import io.oblevik.core.license.application.services.dto.EncodeLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.EncodeLicenseResponseDto;
import io.oblevik.core.license.application.services.dto.VerifyActiveLicenseResponseDto;
import io.oblevik.core.license.application.services.dto.VerifyLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.VerifyLicenseResponseDto;
import io.oblevik.core.license.domain.model.LicenseNotFoundException;
import io.oblevik.core.license.domain.model.LicenseNotValidException;

import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

import org.springframework.transaction.annotation.Transactional;

/***
 * Provides a convenient single access point to all licensing operations.
 */
@RequiredArgsConstructor
public class LicenseService implements ActivateService, DeactivateService, EncodeService, VerifyService, VerifyActiveService {

    /**
     * LicenseServiceConfiguration fills these fields with the Default implementations, and no null
     * check is done here.
     */
    private final ActivateService activateService;
    private final DeactivateService deactivateService;
    private final EncodeService encodeService;
    private final VerifyService verifyService;
    private final VerifyActiveService verifyActiveService;

    /**
     * The delegates are plain objects rather than beans, so this annotation is the only
     * transaction boundary on this path. The whole activation, including whatever the use case
     * does with its repositories and publisher, runs inside this one transaction when the call
     * comes through the Spring proxy.
     */
    @Transactional
    @Override
    @NotNull
    public ActivateLicenseResponseDto activate(@NotNull ActivateLicenseRequestDto requestDto) {
        return activateService.activate(requestDto);
    }

    @Transactional
    @Override
    @NotNull
    public DeactivateLicensesResponseDto deactivate(@NotNull DeactivateLicensesRequestDto requestDto) {
        return deactivateService.deactivate(requestDto);
    }

    @Transactional
    @Override
    @NotNull
    public EncodeLicenseResponseDto encode(@NotNull EncodeLicenseRequestDto requestDto) throws LicenseNotFoundException {
        return encodeService.encode(requestDto);
    }

    @Transactional
    @Override
    @NotNull
    public VerifyLicenseResponseDto verify(@NotNull VerifyLicenseRequestDto requestDto) throws LicenseNotValidException {
        return verifyService.verify(requestDto);
    }

    /**
     * Takes no input, because finding the active license is left to the delegate's use case.
     */
    @Transactional
    @Override
    @NotNull
    public VerifyActiveLicenseResponseDto verifyActive() throws LicenseNotValidException {
        return verifyActiveService.verifyActive();
    }
}
