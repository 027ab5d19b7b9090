/*
 * Converts tags between the domain model, its DTO and the runtime model. toDto delegates to the
 * shared category mapper, while toSimpleModel and runtimeModelToDto copy id, name, description and
 * the active and access-control flags by hand.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.mapper.MappersProvider;
import io.oblevik.core.mp.api.dto.category.TagDto;

public class TagConverter extends AbstractModelConverter<Tag, TagDto> {
    @Override
    public TagDto toDto(Tag model) {
        return MappersProvider.CATEGORY_MAPPER.toDto(model);
    }

    public Tag toSimpleModel(TagDto dto) {
        // A null DTO id becomes 0; otherwise the id is narrowed to int with intValue.
        Tag cat = new Tag(dto.getId() == null ? 0 : dto.getId().intValue());
        cat.setName(dto.getName());
        cat.setDescription(dto.getDescription());
        cat.setActive(dto.isActive());
        cat.setAccessControl(dto.isAccessControl());
        return cat;
    }

    /**
     * Package-private; builds a TagDto from a runtime-model tag by copying the same five fields as
     * toSimpleModel.
     */
    TagDto runtimeModelToDto(io.oblevik.runtime.model.Tag runtimeTagModel) {
        TagDto tag = new TagDto();
        tag.setId(runtimeTagModel.getId());
        tag.setName(runtimeTagModel.getName());
        tag.setDescription(runtimeTagModel.getDescription());
        tag.setActive(runtimeTagModel.isActive());
        tag.setAccessControl(runtimeTagModel.isAccessControl());
        return tag;
    }
}
