/*
 * Converts parameter entries to dtos only, passing the id and a clone() of the level values
 * instead of the entity's own instance.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;

public class ParameterEntryConverter extends AbstractModelConverter<ParameterEntry, ParameterEntryDto> {

    @Override
    public ParameterEntryDto toDto(ParameterEntry model) {
        return new ParameterEntryDto(model.getId(), model.getLevelValues().clone());
    }

}
