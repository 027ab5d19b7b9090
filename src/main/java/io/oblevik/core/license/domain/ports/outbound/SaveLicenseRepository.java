package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

public interface SaveLicenseRepository {

    /** Stores the licence and returns the stored instance, carrying its id. */
    SignedLicense save(SignedLicense license);
}
