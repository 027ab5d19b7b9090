/*
 * Declares MapStruct conversions between the internal ParameterDto and its export form
 * ExpParameterDto, and builds an AiModelSourceDto. Export flattens the region to its code, reduces
 * categories to their names and nests the model source metadata. Import rebuilds the region and
 * categories from those values, keeps only a flag for whether a model source was present, and
 * leaves ids, levels and many other fields unset.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.mp.api.dto.ExpAiModelSourceDto;
import io.oblevik.core.mp.api.dto.ExpParameterDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.mp.api.dto.category.TagDto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

@Mapper
public interface ExpParameterDtoMapper {

    /**
     * The list must not be null, because stream() is called on it directly; the result holds one
     * name per tag, in order.
     */
    default List<String> categoryDtoToName(final List<TagDto> categories) {
        return categories.stream()
                .map(TagDto::getName)
                .collect(Collectors.toList());
    }

    @Named("categoryNamesToCategoryDto")
    default List<TagDto> categoryNamesToCategoryDto(final List<String> categoryNames) {

        final List<TagDto> categoryDtos = new ArrayList<>();

        for (String categoryName : categoryNames) {
            final TagDto category = new TagDto();
            category.setName(categoryName);
            categoryDtos.add(category);
        }

        return categoryDtos;
    }

    @Mappings(
            {
                    // Target "." copies every matching ParameterDto property onto the export DTO.
                    // The region is then overridden with its code, and aiModelSource with the
                    // separate model source argument.
                    @Mapping(target = ".", source = "parameterDto"),
                    @Mapping(target = "region", source = "parameterDto.region.code"),
                    @Mapping(target = "aiModelSource", source = "aiModelSourceDto"),
                    @Mapping(target = "matrixOwner", ignore = true),
                    @Mapping(target = "profileCode", source = "parameterDto.profileCode")
            }
    )
    ExpParameterDto toExpParam(ParameterDto parameterDto, AiModelSourceDto aiModelSourceDto);

    @Mappings(
            {
                    // aiModelSource becomes a boolean that is true when the export carried model
                    // source metadata, and the region code is wrapped in a new RegionDto.
                    @Mapping(target = "categories", qualifiedByName = "categoryNamesToCategoryDto"),
                    @Mapping(target = "categoriesNames", ignore = true),
                    @Mapping(target = "id", ignore = true),
                    @Mapping(target = "inputLevels", ignore = true),
                    @Mapping(target = "outputLevels", ignore = true),
                    @Mapping(target = "readAccessControlCategories", ignore = true),
                    @Mapping(target = "writeAccessControlCategories", ignore = true),
                    @Mapping(target = "head", ignore = true),
                    @Mapping(target = "sessionId", ignore = true),
                    @Mapping(target = "regionVersion", ignore = true),
                    @Mapping(target = "allLevels", ignore = true),
                    @Mapping(target = "uniqueCodesFromAllLevels", ignore = true),
                    @Mapping(target = "matchRequired", ignore = true),
                    @Mapping(target = "archive", ignore = true),
                    @Mapping(target = "lastUpdate", ignore = true),
                    @Mapping(target = "digest", ignore = true),
                    @Mapping(target = "linkedParamId", ignore = true),
                    @Mapping(target = "region.code", source = "region"),
                    @Mapping(target = "aiModelSource", expression = "java(dto.getAiModelSource() != null)")
            }
    )
    ParameterDto toBasicParam(ExpParameterDto dto);

    @Mappings(
            {
                    // Fields of the export DTO fill the record, the raw bytes become model, and
                    // the parameter argument fills the record's parameter component.
                    @Mapping(target = ".", source = "dto"),
                    @Mapping(target = "model", source = "aiModelContent")
            }
    )
    AiModelSourceDto toAiModelSource(ExpAiModelSourceDto dto, ParameterDto parameter, byte[] aiModelContent);
}
