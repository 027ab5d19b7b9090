/*
 * Entry point for license reads that implements both query interfaces itself and forwards each
 * call unchanged to the injected FindByIdQuery or FindAllQuery, adding no caching or filtering of
 * its own.
 */
package io.oblevik.core.license.query;

import io.oblevik.core.license.application.services.dto.LicenseDto;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LicenseQueryRepository implements FindByIdQuery, FindAllQuery {

    private final FindByIdQuery findLicenseByIdQuery;
    private final FindAllQuery findAllQuery;

    @Override
    @NotNull
    public Optional<LicenseDto> findById(@NotNull Integer id) {
        return findLicenseByIdQuery.findById(id);
    }

    @NotNull
    @Override
    public List<LicenseDto> findAll() {
        return findAllQuery.findAll();
    }
}
