/*
 * Copies an expanded input-level DTO into a new basic input-level DTO field by field, with no
 * conversion, and returns null for null input.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.mp.api.dto.ExpInputLevelDto;
import io.oblevik.core.mp.api.dto.InputLevelDto;

public class InputLevelMapperImpl implements InputLevelMapper {

    @Override
    public InputLevelDto toBasicDto(ExpInputLevelDto dto) {
        // A null source gives null rather than an empty DTO, so callers must handle a null result.
        if ( dto == null ) {
            return null;
        }

        // Each call builds a new instance, and the source is only read through its getters.
        InputLevelDto inputLevelDto = new InputLevelDto();

        inputLevelDto.setCode( dto.getCode() );
        inputLevelDto.setLabel( dto.getLabel() );
        inputLevelDto.setType( dto.getType() );
        inputLevelDto.setForeignKey( dto.getForeignKey() );
        inputLevelDto.setMatcher( dto.getMatcher() );
        inputLevelDto.setLevelCreator( dto.getLevelCreator() );
        inputLevelDto.setProperty( dto.getProperty() );
        inputLevelDto.setReverseMatcher( dto.isReverseMatcher() );
        inputLevelDto.setUnion( dto.isUnion() );

        return inputLevelDto;
    }
}
