/*
 * Converts region version schedules through the shared mapper, and adds a list conversion that
 * derives each schedule's end date from its neighbour in the list.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.domain.region.RegionVersionSchedule;
import io.oblevik.core.mapper.MappersProvider;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RegionVersionScheduleConverter extends AbstractModelConverter<RegionVersionSchedule, RegionVersionScheduleDto> {

    @Override
    public RegionVersionSchedule toModel(RegionVersionScheduleDto dto) {
        return MappersProvider.REGION_VERSION_SCHEDULE_MAPPER.dtoToEntity(dto);
    }

    @Override
    public RegionVersionScheduleDto toDto(RegionVersionSchedule model) {
        return MappersProvider.REGION_VERSION_SCHEDULE_MAPPER.entityToDto(model);
    }

    /**
     * Each dto's validTo is replaced by the validFrom of the element before it, and the first gets
     * null. For starts C, B, A in that order, the ends are null, C and B, which are open-ended for
     * C and contiguous for the rest.
     */
    public List<RegionVersionScheduleDto> toDtoWithDate(List<RegionVersionSchedule> models) {
        List<RegionVersionScheduleDto> dtos = new ArrayList<>();
        Date previousDate = null;
        // A null list yields an empty result, while every element must have a non-null validFrom
        // or getTime throws.
        if (models != null) {
            for (RegionVersionSchedule model : models) {
                RegionVersionScheduleDto dto = toDto(model);
                dto.setValidTo(previousDate);
                dtos.add(dto);
                // A new Date is made so the next dto does not share this dto's mutable Date
                // instance.
                previousDate = new Date(dto.getValidFrom().getTime());
            }
        }
        return dtos;
    }
}
