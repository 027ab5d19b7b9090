/*
 * Serves the active license from the in-memory cache when it holds one, and otherwise asks the
 * wrapped repository.
 */
package io.oblevik.core.license.infrastructure.cache;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class FindActiveLicenseCachingRepositoryProxy implements FindActiveLicenseRepository {

    private final ActiveLicenseCache activeLicenseCache;
    private final FindActiveLicenseRepository findActiveLicenseRepository;

    @Override
    public Optional<SignedLicense> findActive() {
        // A miss is not written back, so after invalidation every call reaches the repository
        // until something calls set again, as the save proxy does.
        return activeLicenseCache
                .get()
                .map(Optional::of)
                .orElseGet(findActiveLicenseRepository::findActive);
    }
}
