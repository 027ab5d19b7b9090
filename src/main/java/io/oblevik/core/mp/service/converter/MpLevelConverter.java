/*
 * Builds a runtime ParameterLevel from a parameter level dto, one way only. The fields common to
 * both kinds are copied first. An input dto then adds its matcher settings, and any other dto is
 * treated as an output level.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;
import io.oblevik.runtime.engine.core.parameter.MatchMode;
import io.oblevik.runtime.model.ParameterLevel;

public class MpLevelConverter extends AbstractModelConverter<ParameterLevel, ParameterLevelDto> {

    @Override
    public ParameterLevel toModel(ParameterLevelDto dto) {
        ParameterLevel parameterLevel = new ParameterLevel();
        // The dto's code becomes the runtime level's name.
        parameterLevel.setName(dto.getCode());
        parameterLevel.setType(dto.getType());
        if (dto instanceof InputLevelDto inputLevel) {
            parameterLevel.setLevelCreator(inputLevel.getLevelCreator());
            parameterLevel.setMatcher(inputLevel.getMatcher());
            parameterLevel.setReverseMatcher(inputLevel.isReverseMatcher());
            // A union flag of true gives MatchMode.UNION, and false gives STANDARD.
            parameterLevel.setMatchMode(inputLevel.isUnion() ? MatchMode.UNION : MatchMode.STANDARD);
        } else {
            // Any dto that is not an InputLevelDto is cast to OutputLevelDto, so a dto of another
            // subtype makes this cast throw ClassCastException.
            parameterLevel.setArray(((OutputLevelDto)dto).isArray());
        }

        return parameterLevel;
    }
}
