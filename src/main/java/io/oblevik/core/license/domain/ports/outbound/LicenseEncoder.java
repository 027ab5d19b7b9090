package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

public interface LicenseEncoder {

    /** Writes a stored licence back into the key form that decode reads. */
    String encode(SignedLicense license);
}
