/*
 * Spring bean that converts parameter filters to dtos by handing the whole mapping to the shared
 * filter mapper; only toDto is overridden here.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.domain.mp.ParameterFilter;
import io.oblevik.core.mapper.MappersProvider;
import io.oblevik.core.mp.api.dto.ParameterFilterDto;

import org.springframework.stereotype.Component;

@Component
public class ParameterFilterConverter extends AbstractModelConverter<ParameterFilter, ParameterFilterDto> {

    @Override
    public ParameterFilterDto toDto(ParameterFilter model) {
        return MappersProvider.PARAMETER_FILTER_MAPPER.entityToDto(model);
    }
}
