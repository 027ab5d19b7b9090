/*
 * Maps a Tag to a new TagDto by copying id, name, description, active and accessControl one field
 * at a time.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.mp.api.dto.category.TagDto;

public class TagMapperImpl implements TagMapper {

    @Override
    public TagDto toDto(Tag tag) {
        // A null tag maps to null rather than to an empty DTO.
        if ( tag == null ) {
            return null;
        }

        TagDto tagDto = new TagDto();

        tagDto.setId( tag.getId() );
        tagDto.setName( tag.getName() );
        tagDto.setDescription( tag.getDescription() );
        tagDto.setActive( tag.isActive() );
        tagDto.setAccessControl( tag.isAccessControl() );

        return tagDto;
    }
}
