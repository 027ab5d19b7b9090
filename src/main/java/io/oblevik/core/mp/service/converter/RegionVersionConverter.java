/*
 * Converts region versions in both directions by delegating to the shared region version mapper,
 * with no logic of its own, as used by the function and parameter converters.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mapper.MappersProvider;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

public class RegionVersionConverter extends AbstractModelConverter<RegionVersion, RegionVersionDto> {

    @Override
    public RegionVersion toModel(RegionVersionDto dto) {
        return MappersProvider.REGION_VERSION_MAPPER.dtoToEntity(dto);
    }

    @Override
    public RegionVersionDto toDto(RegionVersion model) {
        return MappersProvider.REGION_VERSION_MAPPER.entityToDto(model);
    }
}
