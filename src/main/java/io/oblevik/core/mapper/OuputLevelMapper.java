/*
 * Declares a MapStruct mapping from the expanded output-level DTO to the basic one.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.mp.api.dto.ExpOutputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
public interface OuputLevelMapper {

	/**
	 * id, newTmpId and index are left unset on the result, so the basic DTO keeps its own values
	 * for them.
	 */
	@Mappings({
			@Mapping(target = "id", ignore = true),
			@Mapping(target = "newTmpId", ignore = true),
			@Mapping(target = "index", ignore = true)
	})
	OutputLevelDto toBasicDto(ExpOutputLevelDto dto);

}
