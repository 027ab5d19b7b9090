/*
 * Declares how a stored parameter filter becomes its DTO, flattening the owning user into login
 * and id fields.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.mp.ParameterFilter;
import io.oblevik.core.mp.api.dto.ParameterFilterDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValuePropertyMappingStrategy;

@Mapper
public interface ParameterFilterMapper {

	@Mappings({
			// The owner's login and id are read through the owner reference, and a missing owner
			// leaves both DTO fields null. The source field is never filled.
			@Mapping(source = "owner.login", target = "owner"),
			@Mapping(source = "owner.id", target = "ownerId"),
			@Mapping(target = "description", nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.SET_TO_DEFAULT),
			@Mapping(target = "source", ignore = true)
	})
	ParameterFilterDto entityToDto(ParameterFilter entity);

}
