/*
 * Chooses, from the FunctionImplConverter beans Spring injects, the first that accepts a given
 * model or DTO, and hands the conversion to it. toDto and toModel each resolve a converter through
 * the matching getConverter overload. When no converter accepts the input, an
 * IllegalStateException without a message is thrown.
 */
package io.oblevik.core.mp.service.converter.function;

import io.oblevik.core.domain.mp.FunctionImpl;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FunctionImplConverterProvider {
    private final List<FunctionImplConverter> availableImplementationConverters;

    @Autowired
    public FunctionImplConverterProvider(List<FunctionImplConverter> availableImplementationConverters) {
        this.availableImplementationConverters = availableImplementationConverters;
    }

    public FunctionImplDto toDto(FunctionImpl model) {
        FunctionImplConverter converter = getConverter(model);
        FunctionImplDto implDto = converter.toDto(model);
        // The model id is set again after conversion, so the DTO carries it whether or not the
        // chosen converter copied it.
        implDto.setId(model.getId());
        return implDto;
    }


    /**
     * Order matters: the first converter in the injected list whose check passes wins.
     */
    private FunctionImplConverter getConverter(FunctionImpl model) {
        return availableImplementationConverters.stream()
                .filter(conv -> conv.isApplicable(model))
                .findFirst()
                .orElseThrow(IllegalStateException::new);
    }

    private FunctionImplConverter getConverter(FunctionImplDto dto) {
        return availableImplementationConverters.stream()
                .filter(conv -> conv.isApplicable(dto))
                .findFirst()
                .orElseThrow(IllegalStateException::new);
    }

    public FunctionImpl toModel(FunctionImplDto dto) {
        FunctionImplConverter converter = getConverter(dto);
        // No id is copied onto the returned model here.
        return converter.toModel(dto);
    }
}
