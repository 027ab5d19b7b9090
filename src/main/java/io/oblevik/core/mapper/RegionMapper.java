/*
 * Declares the two-way mapping between a region entity and its DTO, where the DTO carries the
 * region's profile only as its code.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.region.Region;
import io.oblevik.core.mp.api.dto.region.RegionDto;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;

@Mapper
public interface RegionMapper {

	@Mappings({
			@Mapping(target = "initialVersion", ignore = true),
			@Mapping(source = "profile.code", target = "profileCode")
	})
	RegionDto entityToDto(Region entity);

	/**
	 * The reverse mapping inherits the forward rules inverted, so profileCode goes back into
	 * profile.code. archive and regionVersions stay unset on the rebuilt entity.
	 */
	@InheritInverseConfiguration
	@Mappings({
			@Mapping(source = "profileCode", target = "profile.code", nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS),
			@Mapping(target = "archive", ignore = true),
			@Mapping(target = "regionVersions", ignore = true)
	})
	Region dtoToEntity(RegionDto dto);
}
