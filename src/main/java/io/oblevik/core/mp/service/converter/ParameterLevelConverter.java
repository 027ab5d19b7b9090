/*
 * Converts input and output parameter levels between entity and dto. toDto picks the subtype from
 * the level type enum, and each direction copies the shared fields in one private helper before
 * the subtype fields. The dto-to-entity methods are package-private and are called by
 * ParameterConverter per level. That direction does not copy the id or the index, so a new entity
 * level has no order number until the caller assigns one.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.domain.mp.InputLevel;
import io.oblevik.core.domain.mp.OutputLevel;
import io.oblevik.core.domain.mp.ParameterLevel;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;

public class ParameterLevelConverter extends AbstractModelConverter<ParameterLevel, ParameterLevelDto> {

    @Override
    public ParameterLevelDto toDto(ParameterLevel model) {
        // The choice is made on getLevelType rather than instanceof, so the cast relies on the
        // type value matching the actual subclass.
        if (model.getLevelType() == ParameterLevel.Type.INPUT) {
            return toInputLevelDto((InputLevel) model);
        } else if (model.getLevelType() == ParameterLevel.Type.OUTPUT) {
            return toOutputLevelDto((OutputLevel) model);
        } else {
            // Any other type value, including a null one, falls through both comparisons and ends
            // in this exception.
            throw new RuntimeException(String.format("Unexpected ParameterLevel subclass: %s", model.getClass()));
        }

    }

    public InputLevelDto toInputLevelDto(InputLevel model) {
        InputLevelDto dto = new InputLevelDto();
        fillLevelDtoFromModel(dto, model);
        dto.setLevelCreator(model.getLevelCreator());
        dto.setMatcher(model.getMatcher());
        dto.setReverseMatcher(model.isReverseMatcher());
        dto.setProperty(model.getProperty());
        dto.setUnion(model.isUnion());

        return dto;
    }

    public OutputLevelDto toOutputLevelDto(OutputLevel model) {
        OutputLevelDto dto = new OutputLevelDto();
        fillLevelDtoFromModel(dto, model);
        dto.setArray(model.isArray());
        dto.setExternal(model.isExternal());

        return dto;
    }

    private void fillLevelDtoFromModel(ParameterLevelDto dto, ParameterLevel model) {
        dto.setId(model.getId());
        dto.setCode(model.getCode());
        dto.setLabel(model.getLabel());
        dto.setForeignKey(model.getForeignKey());
        dto.setType(model.getType());
        // The entity's orderNo is exposed to clients as the dto's index.
        dto.setIndex(model.getOrderNo());
    }

    /**
     * Package-private, for ParameterConverter, which adds the result to a Parameter.
     */
    InputLevel toInputLevel(InputLevelDto dto) {
        InputLevel model = new InputLevel();
        fillLevelModelFromDto(model, dto);

        model.setMatcher(dto.getMatcher());
        model.setReverseMatcher(dto.isReverseMatcher());
        model.setLevelCreator(dto.getLevelCreator());
        model.setProperty(dto.getProperty());
        model.setUnion(dto.isUnion());

        return model;
    }

    OutputLevel toOutputLevel(OutputLevelDto dto) {
        OutputLevel model = new OutputLevel();
        fillLevelModelFromDto(model, dto);

        model.setArray(dto.isArray());
        model.setExternal(dto.isExternal());

        return model;
    }

    /**
     * Only the code, label, foreign key and type are copied, so the id and the index from the dto
     * are dropped.
     */
    private void fillLevelModelFromDto(ParameterLevel model, ParameterLevelDto dto) {
        model.setCode(dto.getCode());
        model.setLabel(dto.getLabel());
        model.setForeignKey(dto.getForeignKey());
        model.setType(dto.getType());
    }
}
