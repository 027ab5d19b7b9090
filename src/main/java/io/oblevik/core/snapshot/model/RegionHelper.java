/*
 * Looks up a region and one of its versions by code and profile, and attaches both to a target
 * object taken from a supplier.
 */
package io.oblevik.core.snapshot.model;

import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

import java.util.function.Supplier;

public interface RegionHelper {

    RegionDto getRegionDto(final String code, final String profileCode);

    RegionVersionDto getRegionVersionDto(final String code, final String profileCode, final String versionNumber, final int regionId);

    <T> void setRegion(final ParFunRegionInfoModel regionInfoModel, final Supplier<T> targetSupplier);

}
