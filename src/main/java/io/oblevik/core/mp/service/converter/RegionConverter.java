/*
 * Converts regions both ways by delegating entirely to the shared region mapper; with no state of
 * its own, callers such as ParameterConverter simply create their own instance.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.domain.region.Region;
import io.oblevik.core.mapper.MappersProvider;
import io.oblevik.core.mp.api.dto.region.RegionDto;

public class RegionConverter extends AbstractModelConverter<Region, RegionDto> {

    @Override
    public Region toModel(RegionDto dto) {
        return MappersProvider.REGION_MAPPER.dtoToEntity(dto);
    }

    @Override
    public RegionDto toDto(Region model) {
        return MappersProvider.REGION_MAPPER.entityToDto(model);
    }
}
