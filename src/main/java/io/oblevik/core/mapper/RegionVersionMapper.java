/*
 * Declares mappings between region versions and their DTOs, for single items and for lists, with
 * the parent region flattened to its id and code.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

import java.util.List;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
public interface RegionVersionMapper {

	/**
	 * The list method is implemented by calling entityToDto on each element.
	 */
	List<RegionVersionDto> entitiesToDtos(List<RegionVersion> entities);

	@Mappings({
			@Mapping(source = "region.id", target = "regionId"),
			@Mapping(source = "region.code", target = "regionCode")
	})
	RegionVersionDto entityToDto(RegionVersion entity);

	/**
	 * In the reverse direction, the inverted rules rebuild a Region from regionId and regionCode.
	 * archive, userVersions, scheduledVersions and lastUpdate stay unset.
	 */
	@InheritInverseConfiguration
	@Mappings({
			@Mapping(target = "archive", ignore = true),
			@Mapping(target = "userVersions", ignore = true),
			@Mapping(target = "scheduledVersions", ignore = true),
			@Mapping(target = "lastUpdate", ignore = true)
	})
	RegionVersion dtoToEntity(RegionVersionDto dto);

}
