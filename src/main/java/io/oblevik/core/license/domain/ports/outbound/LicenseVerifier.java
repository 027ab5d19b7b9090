package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

public interface LicenseVerifier {

    /** Whether the licence signature matches its details. */
    boolean verify(SignedLicense license);
}
