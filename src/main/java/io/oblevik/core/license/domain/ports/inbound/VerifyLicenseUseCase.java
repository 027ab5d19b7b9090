/*
 * Verifies licenses with a verifier check followed by an expiry check. Callers can start from an
 * encoded string, which is decoded first, or, within this package, from an already decoded
 * license, as the activation and active-license use cases do. Both entry points share one private
 * check and report failure only by throwing.
 */
package io.oblevik.core.license.domain.ports.inbound;

import io.oblevik.common.domain.SelfValidating;
import io.oblevik.core.license.domain.model.LicenseNotActiveException;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.LicenseDecoder;
import io.oblevik.core.license.domain.ports.outbound.LicenseVerifier;

import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class VerifyLicenseUseCase {

    private final LicenseDecoder licenseDecoder;
    private final LicenseVerifier licenseVerifier;

    public SignedLicense verify(@NotNull Command command) throws LicenseNotValidException {

        //basic validation
        var encodedLicense = command.encodedLicense;
        var license = licenseDecoder.decode(encodedLicense);
        doVerify(license);
        return license;
    }

    /**
     * Verifies an already decoded license.
     */
    void verify(SignedLicense license) throws LicenseNotValidException {
        doVerify(license);
    }

    private void doVerify(SignedLicense license) throws LicenseNotValidException {

        // The verifier check comes first, so a license that fails it is reported as not valid even
        // if it has also expired.
        var isCorrect = licenseVerifier.verify(license);

        if (!isCorrect) {
            throw new LicenseNotValidException("License is not valid " + license.getString());
        }
        if (license.isExpired()) {
            // An expired license raises LicenseNotActiveException, a different type from the
            // failed-verifier case, and the message includes the license string.
            throw new LicenseNotActiveException("License has expired " + license.getString());
        }
    }

    @Value
    public static class Command extends SelfValidating<Command> {
        @NotNull
        String encodedLicense;

        public Command(String encodedLicense) {
            this.encodedLicense = encodedLicense;
            this.validate();
        }
    }
}
