/*
 * Declares mappings between a region version schedule and its DTO, where the DTO flattens the
 * scheduled region version's number, description and id.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.region.RegionVersionSchedule;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
public interface RegionVersionScheduleMapper {

	@Mappings({
			@Mapping(source = "regionVersion.number", target = "number"),
			@Mapping(source = "regionVersion.description", target = "description"),
			@Mapping(source = "regionVersion.id", target = "regionVersionId"),
			@Mapping(target = "validTo", ignore = true)
	})
	RegionVersionScheduleDto entityToDto(RegionVersionSchedule entity);

	/**
	 * The reverse mapping rebuilds a region version from those three fields and leaves createdDate
	 * unset. validTo is ignored toward the DTO.
	 */
	@InheritInverseConfiguration
	@Mapping(target = "createdDate", ignore = true)
	RegionVersionSchedule dtoToEntity(RegionVersionScheduleDto dto);
}
