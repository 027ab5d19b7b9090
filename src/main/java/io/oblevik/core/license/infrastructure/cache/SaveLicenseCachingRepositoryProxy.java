/*
 * Decorates the save repository so each successfully saved license becomes the cached active
 * license.
 */
package io.oblevik.core.license.infrastructure.cache;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class SaveLicenseCachingRepositoryProxy implements SaveLicenseRepository {

    private final ActiveLicenseCache activeLicenseCache;
    private final SaveLicenseRepository saveLicenseRepository;

    @Override
    public SignedLicense save(SignedLicense license) {
        final SignedLicense savedLicense = saveLicenseRepository.save(license);

        // The cache takes the instance the repository returned rather than the argument, so later
        // id comparisons use the saved instance's id.
        activeLicenseCache.set(savedLicense);

        return savedLicense;
    }

}
