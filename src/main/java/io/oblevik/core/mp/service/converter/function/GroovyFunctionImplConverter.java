/*
 * Converts Groovy functions between model and DTO, including their formal arguments through a
 * FunctionFormalArgumentConverter. The DTO receives either the converted argument objects or the
 * model's legacy argument string, depending on whether the default context argument is present.
 * toModel writes both forms: the rebuilt argument list and the DTO's argument string as legacy
 * args.
 */
package io.oblevik.core.mp.service.converter.function;

import io.oblevik.core.domain.mp.FunctionImpl;
import io.oblevik.core.domain.mp.functions.FunctionFormalArgument;
import io.oblevik.core.domain.mp.functions.GroovyFunction;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.api.dto.function.GroovyFunctionDto;
import io.oblevik.core.mp.service.converter.FunctionFormalArgumentConverter;

import org.springframework.stereotype.Component;

@Component
public class GroovyFunctionImplConverter implements FunctionImplConverter {

    private FunctionFormalArgumentConverter argumentConverter = new FunctionFormalArgumentConverter();

    @Override
    public boolean isApplicable(FunctionImpl functionImpl) {
        return functionImpl instanceof GroovyFunction;
    }

    @Override
    public boolean isApplicable(FunctionImplDto dto) {
        return dto instanceof GroovyFunctionDto;
    }

    @Override
    public GroovyFunctionDto toDto(FunctionImpl model) {
        GroovyFunctionDto dto = new GroovyFunctionDto();
        dto.setId(model.getId());
        dto.setBody(model.getBody());
        // The cast relies on isApplicable having accepted a GroovyFunction; any other model type
        // throws ClassCastException.
        fillDtoArguments(dto, (GroovyFunction) model);
        return dto;
    }

    @Override
    public GroovyFunction toModel(FunctionImplDto dto) {
        GroovyFunction f = new GroovyFunction();
        // The cast runs before the loop, so a non-Groovy DTO fails with ClassCastException before
        // any argument is converted.
        GroovyFunctionDto castDto = (GroovyFunctionDto) dto;
        for(FunctionFormalArgumentDto a : dto.getArguments()){
            FunctionFormalArgument model = argumentConverter.toModel(a);
            // Argument ids from the DTO are not kept; each converted argument has its id reset to
            // 0 before it is attached.
            model.setId(0);
            f.addArgument(model);
        }

        // The legacy string is stored in addition to the argument list, so the model holds both
        // forms.
        f.setLegacyArgs(castDto.getArgumentsAsString());
        f.setBody(dto.getBody());
        return f;
    }

    private void fillDtoArguments(GroovyFunctionDto dto, GroovyFunction model) {
        // contains compares with equals against the default context argument; only when it is
        // present is the structured list sent to the DTO.
        if(model.getArguments().contains(FunctionFormalArgument.defaultContext())){
            dto.setArguments(argumentConverter.toDto(model.getArguments()));
        } else {
            dto.setArguments(model.getLegacyArgs());
        }
    }

}
