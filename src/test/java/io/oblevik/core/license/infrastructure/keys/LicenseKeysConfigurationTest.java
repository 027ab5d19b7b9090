/*
 * Builds a license verifier by chaining LicenseKeysConfiguration's factory methods: key provider,
 * then public key provider, then verifier. Verification without a public key is expected to fail
 * on the key lookup, whatever the license holds.
 */
package io.oblevik.core.license.infrastructure.keys;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.license.domain.model.LicenseType;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Date;

import org.junit.jupiter.api.Test;

class LicenseKeysConfigurationTest {

    @Test
    void withoutThePublicKeyEveryVerificationFails() {
        var configuration = new LicenseKeysConfiguration();
        var verifier = configuration.licenseVerifier(
                configuration.publicKeyProvider(configuration.licenseKeyProvider(), configuration.publicKeyDefinition()));
        // The 256 zero bytes are only a signature of plausible size. The expected message shows
        // the failure comes from finding the key, not from checking the bytes.
        var license = new SignedLicense(1, new byte[256], new Date(), null, "AB12CD34", "licensee", null, null,
                LicenseType.DEVELOPER);

        assertThatThrownBy(() -> verifier.verify(license))
                .isInstanceOf(OblevikRuntimeException.class)
                .hasMessageContaining("could not find public key");
    }
}
