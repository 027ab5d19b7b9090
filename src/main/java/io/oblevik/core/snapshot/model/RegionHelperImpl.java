/*
 * Implements region lookup on top of RegionService and turns null results into not-found
 * exceptions. setRegion chains the two lookups and writes both results to the target when it is
 * Versionable.
 */
package io.oblevik.core.snapshot.model;

import io.oblevik.core.exception.region.RegionNotFoundException;
import io.oblevik.core.exception.region.RegionVersionNotFoundException;
import io.oblevik.core.mp.api.dto.Versionable;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.service.region.RegionService;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class RegionHelperImpl implements RegionHelper {

    private final RegionService regionService;

    @Override
    public RegionDto getRegionDto(final String code, final String profileCode) {
        final var regionDto = this.regionService.getByCode(code, profileCode);

        if (regionDto == null) {
            throw new RegionNotFoundException(code, profileCode,
                    String.format("region: %s for profile: %s not found", code, profileCode));
        }
        return regionDto;
    }

    @Override
    public RegionVersionDto getRegionVersionDto(final String code, final String profileCode, final String versionNumber, final int regionId) {
        final var regionVersionDto = this.regionService.findVersionBy(regionId, versionNumber);

        if (regionVersionDto == null) {
            throw new RegionVersionNotFoundException(code, versionNumber, profileCode,
                    String.format("version: %s for region: %s in profile: %s not found", versionNumber, code, profileCode));
        }

        return regionVersionDto;
    }

    @Override
    public <T> void setRegion(final ParFunRegionInfoModel regionInfoModel, final Supplier<T> targetSupplier) {
        final var code = regionInfoModel.getRegionCode();
        final var profileCode = regionInfoModel.getProfileCode();
        final var versionNumber = regionInfoModel.getVersionNumber();

        final var regionDto = getRegionDto(code, profileCode);
        final var regionVersionDto = getRegionVersionDto(code, profileCode, versionNumber, regionDto.getId());
        final var target = targetSupplier.get();

        if (target instanceof final Versionable versionable) {
            versionable.setRegion(regionDto);
            versionable.setRegionVersion(regionVersionDto);
        }
    }

}
