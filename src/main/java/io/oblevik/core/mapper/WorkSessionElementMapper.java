/*
 * Declares how a stored work session element becomes its DTO. It renames code and type, and
 * flattens the session id, the region version id and the region code into plain DTO fields.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
public interface WorkSessionElementMapper {

	@Mappings({
			@Mapping(target = "elementCode", source = "code"),
			@Mapping(target = "elementType", source = "type"),
			@Mapping(target = "sessionId", source = "workSession.id"),
			@Mapping(target = "regionVersionId", source = "regionVersion.id"),
			@Mapping(target = "region", source = "regionVersion.regionCode")
	})
	WorkSessionElement toDto(WorkSessionElementJPA model);
}
