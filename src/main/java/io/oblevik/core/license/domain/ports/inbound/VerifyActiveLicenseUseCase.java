/*
 * Checks the currently stored active license and returns null when there is none. Otherwise it
 * runs the shared signature and expiry checks plus an isActive() test and returns the license. A
 * LicenseNotValidException from these checks causes an event with the license id to be published,
 * then is rethrown wrapped in an exception that keeps the license.
 */
package io.oblevik.core.license.domain.ports.inbound;

import io.oblevik.common.domain.OblevikUseCaseException;
import io.oblevik.core.license.domain.events.ActiveLicenseVerificationFailedEvent;
import io.oblevik.core.license.domain.model.License;
import io.oblevik.core.license.domain.model.LicenseNotActiveException;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;
import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;

import jakarta.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VerifyActiveLicenseUseCase {

    private final VerifyLicenseUseCase verifyLicenseUseCase;
    private final LicenseEventPublisher licenseEventPublisher;
    private final FindActiveLicenseRepository findActiveLicenseRepository;

    @Nullable
    public SignedLicense verify() throws LicenseNotValidException {

        var license = findActiveLicenseRepository.findActive().orElse(null);
        if (license == null) {
            // A missing active license is not treated as a failure: no event is published and the
            // caller gets null.
            return null;
        }

        try {
            verifyLicenseUseCase.verify(license);
            // A license can pass the verifier and expiry checks yet still be rejected here when
            // isActive() reports false.
            if(!license.isActive()){
                throw new LicenseNotActiveException("License is not yet active " + license.getString());
            }

            return license;
        } catch (LicenseNotValidException exception) {
            licenseEventPublisher.publish(new ActiveLicenseVerificationFailedEvent(license.getId()));
            throw new ActiveLicenseVerificationFailedException(license, exception);
        }
    }

    @Getter
    public static class ActiveLicenseVerificationFailedException extends OblevikUseCaseException {
        /**
         * The failed license is kept so that handlers can inspect it, and the original exception
         * is passed on as the cause.
         */
        private final License license;

        public ActiveLicenseVerificationFailedException(License license, LicenseNotValidException exception) {
            super("Active license verification failed", exception);
            this.license = license;
        }
    }
}
