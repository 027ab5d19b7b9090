/*
 * Declares the MapStruct conversion from an exported input level back to InputLevelDto. It copies
 * matching fields and leaves id, newTmpId, source and index unset.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.mp.api.dto.ExpInputLevelDto;
import io.oblevik.core.mp.api.dto.InputLevelDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
public interface InputLevelMapper {

    @Mappings({
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "newTmpId", ignore = true),
            @Mapping(target = "source", ignore = true),
            @Mapping(target = "index", ignore = true)
    })
    InputLevelDto toBasicDto(ExpInputLevelDto dto);
}
