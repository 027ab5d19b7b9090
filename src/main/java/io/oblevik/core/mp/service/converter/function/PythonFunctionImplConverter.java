/*
 * Converts Python functions between model and DTO. Unlike the Groovy and Rhino converters, toDto
 * sends the structured argument list in every case and never reads the legacy string. toModel
 * rebuilds that list from the DTO and also stores the DTO's argument string as legacy args.
 */
package io.oblevik.core.mp.service.converter.function;

import io.oblevik.core.domain.mp.FunctionImpl;
import io.oblevik.core.domain.mp.functions.FunctionFormalArgument;
import io.oblevik.core.domain.mp.functions.PythonFunction;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.api.dto.function.PythonFunctionDto;
import io.oblevik.core.mp.service.converter.FunctionFormalArgumentConverter;

import org.springframework.stereotype.Component;

@Component
public class PythonFunctionImplConverter implements FunctionImplConverter {

    private FunctionFormalArgumentConverter argumentConverter = new FunctionFormalArgumentConverter();

    @Override
    public boolean isApplicable(FunctionImpl functionImpl) {
        return functionImpl instanceof PythonFunction;
    }

    @Override
    public boolean isApplicable(FunctionImplDto dto) {
        return dto instanceof PythonFunctionDto;
    }

    @Override
    public PythonFunctionDto toDto(FunctionImpl model) {
        PythonFunctionDto dto = new PythonFunctionDto();
        dto.setId(model.getId());
        dto.setBody(model.getBody());
        // The cast relies on isApplicable having accepted a PythonFunction; any other model type
        // throws ClassCastException.
        dto.setArguments(argumentConverter.toDto(((PythonFunction) model).getArguments()));
        return dto;
    }

    @Override
    public PythonFunction toModel(FunctionImplDto dto) {
        PythonFunction f = new PythonFunction();
        for(FunctionFormalArgumentDto a : dto.getArguments()){
            FunctionFormalArgument model = argumentConverter.toModel(a);
            // Each argument id is reset to 0, so no id from the DTO is carried into the model.
            model.setId(0);
            f.addArgument(model);
        }

        // getArgumentsAsString is declared on the base DTO type, so no cast to PythonFunctionDto
        // is needed here.
        f.setLegacyArgs(dto.getArgumentsAsString());
        f.setBody(dto.getBody());
        return f;
    }

}
