/*
 * Declares the MapStruct conversion from domain references to DomainReferenceDto, for one item or
 * a list. The DTO code is cut out of the element path by a named helper, and the collection and
 * parent values are read from nested objects.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.objects.DomainReference;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

@Mapper
public interface DomainReferenceMapper {

    /**
     * List form; each element goes through the single-item toDto.
     */
    List<DomainReferenceDto> toDto(List<DomainReference> model);

    @Mappings(
            {
                    // Only code, collection id and code, parent id and path are filled; every
                    // ignored target stays at the DTO's default.
                    @Mapping( target = "code", source = "elementPath", qualifiedByName = "referenceCode"),
                    @Mapping( target = "collectionId", source = "collection.id"),
                    @Mapping( target = "collectionCode", source = "collection.code"),
                    @Mapping( target = "parentId", source = "parent.id"),
                    @Mapping( target = "path", source = "elementPath"),
                    @Mapping( target = "id", ignore = true),
                    @Mapping( target = "name", ignore = true),
                    @Mapping( target = "description", ignore = true),
                    @Mapping( target = "head", ignore = true),
                    @Mapping( target = "regionVersionId", ignore = true),
                    @Mapping( target = "regionCode", ignore = true),
                    @Mapping( target = "tags", ignore = true),
                    @Mapping( target = "readAccessControlTags", ignore = true),
                    @Mapping( target = "writeAccessControlTags", ignore = true),
                    @Mapping( target = "tagsName", ignore = true)
            }
    )
    DomainReferenceDto toDto(DomainReference model);

    @Named("referenceCode")
    default String getReferenceCodeFrom(String path) {

        // the code is the text between the last '[' and the last ']'
        int start = path.lastIndexOf('[');
        // For the path a[b][c], start is 4 and end is 6, giving c. With no '[' start is -1 and the
        // result is everything before the last ']'; with no ']' end is -1 and substring throws
        // StringIndexOutOfBoundsException.
        int end = path.lastIndexOf(']');

        return path.substring(start + 1, end);
    }
}
