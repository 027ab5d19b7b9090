/*
 * Handles flow functions within the converter set: it accepts only FlowFunction models and
 * FlowFunctionDto DTOs, copies id and body into the DTO, and copies only the body back.
 */
package io.oblevik.core.mp.service.converter.function;

import io.oblevik.core.domain.mp.FunctionImpl;
import io.oblevik.core.domain.mp.functions.FlowFunction;
import io.oblevik.core.mp.api.dto.flow.FlowFunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;

import org.springframework.stereotype.Component;

/**
 * As a Spring component it is part of the converter list that FunctionImplConverterProvider is
 * built with.
 */
@Component
public class FlowFunctionImplConverter implements FunctionImplConverter {
    @Override
    public boolean isApplicable(FunctionImpl model) {
        return model instanceof FlowFunction;
    }

    @Override
    public boolean isApplicable(FunctionImplDto dto) {
        return dto instanceof FlowFunctionDto;
    }

    @Override
    public FunctionImplDto toDto(FunctionImpl model) {
        FlowFunctionDto dto = new FlowFunctionDto();
        dto.setId(model.getId());
        dto.setBody(model.getBody());
        return dto;
    }

    @Override
    public FunctionImpl toModel(FunctionImplDto dto) {
        // Only the body is set on the model; the DTO id and arguments are not read here.
        FlowFunction f = new FlowFunction();
        f.setBody(dto.getBody());
        return f;
    }
}
