/*
 * Declares the MapStruct conversion between ConfigParams and ConfigParamsDto; the reverse method
 * inherits the forward mapping, inverted.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.ConfigParams;
import io.oblevik.core.mp.api.dto.domain.ConfigParamsDto;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;

@Mapper
public interface ConfigParamsMapper {

    ConfigParamsDto toDto(ConfigParams model);

    @InheritInverseConfiguration
    ConfigParams toEntity(ConfigParamsDto model);
}
