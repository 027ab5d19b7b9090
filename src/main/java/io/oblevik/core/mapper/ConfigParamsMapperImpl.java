/*
 * Implements ConfigParamsMapper by moving the same seven fields in each direction between the
 * domain ConfigParams and ConfigParamsDto through getters and setters. Null input gives null
 * output.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.ConfigParams;
import io.oblevik.core.mp.api.dto.domain.ConfigParamsDto;

public class ConfigParamsMapperImpl implements ConfigParamsMapper {

    @Override
    public ConfigParamsDto toDto(ConfigParams model) {
        // A null source maps to null rather than to an empty DTO.
        if ( model == null ) {
            return null;
        }

        ConfigParamsDto configParamsDto = new ConfigParamsDto();

        // Each value goes straight from getter to setter with no conversion or default, so a null
        // field stays null.
        configParamsDto.setId( model.getId() );
        configParamsDto.setArea( model.getArea() );
        configParamsDto.setParamCode( model.getParamCode() );
        configParamsDto.setParamValue( model.getParamValue() );
        configParamsDto.setCreatedDate( model.getCreatedDate() );
        configParamsDto.setModifiedBy( model.getModifiedBy() );
        configParamsDto.setModifiedDate( model.getModifiedDate() );

        return configParamsDto;
    }

    @Override
    public ConfigParams toEntity(ConfigParamsDto model) {
        // Mirror of toDto over the same seven fields, again returning null for null input.
        if ( model == null ) {
            return null;
        }

        ConfigParams configParams = new ConfigParams();

        configParams.setId( model.getId() );
        configParams.setArea( model.getArea() );
        configParams.setParamCode( model.getParamCode() );
        configParams.setParamValue( model.getParamValue() );
        configParams.setCreatedDate( model.getCreatedDate() );
        configParams.setModifiedDate( model.getModifiedDate() );
        configParams.setModifiedBy( model.getModifiedBy() );

        return configParams;
    }
}
