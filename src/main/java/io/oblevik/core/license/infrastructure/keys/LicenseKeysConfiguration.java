package io.oblevik.core.license.infrastructure.keys;

import io.oblevik.core.license.domain.ports.outbound.LicenseVerifier;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import org.springframework.context.annotation.Bean;

/**
 * Licence signatures are RSA signatures checked with the public key named by the
 * PublicKeyDefinition. The key is read on every verification; without it every verification
 * fails.
 */
public class LicenseKeysConfiguration {

    static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    @Bean
    KeyProvider licenseKeyProvider() {
        return new KeyProvider();
    }

    @Bean
    PublicKeyDefinition publicKeyDefinition() {
        return new DefaultPublicKeyDefinition();
    }

    @Bean
    PublicKeyProvider publicKeyProvider(KeyProvider licenseKeyProvider, PublicKeyDefinition publicKeyDefinition) {
        return new PublicKeyProvider(licenseKeyProvider, publicKeyDefinition);
    }

    /**
     * The verifier keeps one Signature instance, which is not thread-safe, so verification runs
     * one at a time.
     */
    @Bean
    LicenseVerifier licenseVerifier(PublicKeyProvider publicKeyProvider) {
        PublicKeyLicenseVerifier verifier = new PublicKeyLicenseVerifier(licenseSignature(), publicKeyProvider);
        return license -> {
            synchronized (verifier) {
                return verifier.verify(license);
            }
        };
    }

    private static Signature licenseSignature() {
        try {
            return Signature.getInstance(SIGNATURE_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new OblevikRuntimeException("licence signature algorithm not available: " + SIGNATURE_ALGORITHM, e);
        }
    }
}
