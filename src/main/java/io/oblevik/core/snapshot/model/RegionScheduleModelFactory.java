/*
 * Copies a region version schedule's number, description, validity dates and edit deadline into a
 * new runtime schedule model.
 */
package io.oblevik.core.snapshot.model;

import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;

public class RegionScheduleModelFactory {

    /**
     * Throws even when called through reflection, so no instance is ever created and the static
     * create method is the only way in.
     */
    private RegionScheduleModelFactory() {
        throw new UnsupportedOperationException();
    }

    public static RegionScheduleModel create(final RegionVersionScheduleDto scheduleDto) {
        final var result = new RegionScheduleModel();
        result.setNumber(scheduleDto.getNumber());
        result.setDescription(scheduleDto.getDescription());
        result.setValidFrom(scheduleDto.getValidFrom());
        result.setValidTo(scheduleDto.getValidTo());
        result.setEditableTo(scheduleDto.getEditableTo());

        return result;
    }

}
