/*
 * Decorates the delete repository so removing licenses by id also evicts the cached active license
 * when its id is in the list.
 */
package io.oblevik.core.license.infrastructure.cache;

import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class DeleteLicensesByIdCachingRepositoryProxy implements DeleteLicensesByIdRepository {

    private final ActiveLicenseCache activeLicenseCache;
    private final DeleteLicensesByIdRepository deleteLicensesByIdRepository;

    @Override
    public void deleteAllById(List<Integer> ids) {
        deleteLicensesByIdRepository.deleteAllById(ids);
        // Runs only after the delete returns, so a failing delete leaves the cache as it was.
        activeLicenseCache.invalidate(ids);
    }
}
