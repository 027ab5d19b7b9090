package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

public interface LicenseDecoder {

    /** Reads a licence key as handed out to a customer; the result is not verified. */
    SignedLicense decode(String encodedLicense);
}
