package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

import java.util.Optional;

public interface FindActiveLicenseRepository {

    /** The stored licence valid today, if any; it is not verified here. */
    Optional<SignedLicense> findActive();
}
