/*
 * Builds schedule dtos from runtime region schedule models, in one direction only, by copying the
 * description, the number, the editable-to date and the valid-from and valid-to bounds field by
 * field.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;

public class RegionScheduleModelConverter extends AbstractModelConverter<RegionScheduleModel, RegionVersionScheduleDto> {

    @Override
    public RegionVersionScheduleDto toDto(RegionScheduleModel model) {
        // No id is set, so these dtos carry only the schedule's descriptive and date fields.
        RegionVersionScheduleDto scheduleDto = new RegionVersionScheduleDto();
        scheduleDto.setDescription(model.getDescription());
        scheduleDto.setNumber(model.getNumber());
        scheduleDto.setEditableTo(model.getEditableTo());
        scheduleDto.setValidFrom(model.getValidFrom());
        scheduleDto.setValidTo(model.getValidTo());
        return scheduleDto;
    }

}
