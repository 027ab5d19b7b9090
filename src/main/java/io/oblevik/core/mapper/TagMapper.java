/*
 * Declares a tag-to-DTO mapping whose properties are matched by name.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.mp.api.dto.category.TagDto;

import org.mapstruct.Mapper;

@Mapper
public interface TagMapper {

	TagDto toDto(Tag tag);

}
