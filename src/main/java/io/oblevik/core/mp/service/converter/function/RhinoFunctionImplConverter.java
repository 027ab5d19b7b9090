/*
 * Converts Rhino functions between model and DTO with the same logic as the Groovy converter.
 * toDto sends either the structured arguments or the legacy string, depending on whether the
 * default context argument is present. toModel rebuilds the argument list from the DTO and keeps
 * the DTO's argument string as legacy args.
 */
package io.oblevik.core.mp.service.converter.function;

import io.oblevik.core.domain.mp.FunctionImpl;
import io.oblevik.core.domain.mp.functions.FunctionFormalArgument;
import io.oblevik.core.domain.mp.functions.RhinoFunction;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.core.mp.service.converter.FunctionFormalArgumentConverter;

import org.springframework.stereotype.Component;

@Component
public class RhinoFunctionImplConverter implements FunctionImplConverter {

    private FunctionFormalArgumentConverter argumentConverter = new FunctionFormalArgumentConverter();

    @Override
    public boolean isApplicable(FunctionImpl functionImpl) {
        return functionImpl instanceof RhinoFunction;
    }

    @Override
    public boolean isApplicable(FunctionImplDto dto) {
        return dto instanceof RhinoFunctionDto;
    }

    @Override
    public RhinoFunctionDto toDto(FunctionImpl model) {
        RhinoFunctionDto dto = new RhinoFunctionDto();
        dto.setId(model.getId());
        dto.setBody(model.getBody());
        // The cast relies on isApplicable having accepted a RhinoFunction; any other model type
        // throws ClassCastException.
        fillDtoArguments(dto, (RhinoFunction) model);
        return dto;
    }

    @Override
    public RhinoFunction toModel(FunctionImplDto dto) {
        RhinoFunction f = new RhinoFunction();
        // Arguments are read through the base DTO type before the cast below, so every argument is
        // converted before a wrong DTO type is detected.
        for (FunctionFormalArgumentDto a : dto.getArguments()) {
            FunctionFormalArgument model = argumentConverter.toModel(a);
            // Each argument id is reset to 0, so no id from the DTO is carried into the model.
            model.setId(0);
            f.addArgument(model);
        }

        // A DTO of any other type fails here with ClassCastException, after the argument loop has
        // already run.
        RhinoFunctionDto castDto = (RhinoFunctionDto) dto;
        f.setLegacyArgs(castDto.getArgumentsAsString());
        f.setBody(dto.getBody());
        return f;
    }

    private void fillDtoArguments(RhinoFunctionDto dto, RhinoFunction model) {
        // Without the default context argument the DTO arguments are read from the legacy
        // argument string, as for Groovy.
        if (model.getArguments().contains(FunctionFormalArgument.defaultContext())) {
            dto.setArguments(argumentConverter.toDto(model.getArguments()));
        } else {
            dto.setArguments(model.getLegacyArgs());
        }
    }

}
