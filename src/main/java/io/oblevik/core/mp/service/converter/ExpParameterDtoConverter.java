package io.oblevik.core.mp.service.converter;

import io.oblevik.core.mapper.MappersProvider;
import io.oblevik.core.mp.api.dto.ExpInputLevelDto;
import io.oblevik.core.mp.api.dto.ExpOutputLevelDto;
import io.oblevik.core.mp.api.dto.ExpParameterDto;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;

public class ExpParameterDtoConverter {

    public AiModelSourceDto toAiModelSource(ExpParameterDto dto, ParameterDto parameterDto, byte[] aiModelContent) {
        return MappersProvider.EXP_PARAMETER_DTO_MAPPER.toAiModelSource(dto.getAiModelSource(), parameterDto, aiModelContent);
    }

    /**
     * Builds a ParameterDto from an export dto: the shared mapper copies the basic fields and the
     * categories, then region and levels are settled here. The input and output level lists are looped
     * without a null check, so they must be present, though they may be empty.
     */
    public ParameterDto toModel(ExpParameterDto dto) {
        ParameterDto model = MappersProvider.EXP_PARAMETER_DTO_MAPPER.toBasicParam(dto);

        // A region without a code is treated as absent, so the model never carries a code-less
        // region.
        if (isEmptyRegion(model.getRegion())) {
            model.setRegion(null);
        }

        // Categories: the mapper has already turned each name into a tag with only its name set.

        for (ExpInputLevelDto inputLevelDto: dto.getInputLevels()) {
            InputLevelDto level = MappersProvider.INPUT_LEVEL_MAPPER.toBasicDto(inputLevelDto);
            model.addInputLevel(level);

        }

        for (ExpOutputLevelDto outputLevel: dto.getOutputLevels()) {
            OutputLevelDto level = MappersProvider.OUPUT_LEVEL_MAPPER.toBasicDto(outputLevel);
            model.addOutputLevel(level);
        }

        return model;
    }

    /*
    Used when dto contains empty region without 'code' field.
     */
    private boolean isEmptyRegion(RegionDto region) {
        return region == null || region.getCode() == null;
    }

    public ExpParameterDto toDto(ParameterDto model) {
        return toDto(model, null);
    }

    /**
     * aiModelSourceDto may be null; the one-argument overload always passes null.
     */
    public ExpParameterDto toDto(ParameterDto model, AiModelSourceDto aiModelSourceDto) {
        return MappersProvider.EXP_PARAMETER_DTO_MAPPER.toExpParam(model, aiModelSourceDto);
    }



}
