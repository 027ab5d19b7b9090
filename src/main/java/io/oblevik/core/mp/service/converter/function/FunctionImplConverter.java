/*
 * Contract for one function-implementation converter: the two isApplicable checks say whether it
 * handles a model or DTO, and toDto/toModel do the conversion.
 */
package io.oblevik.core.mp.service.converter.function;

import io.oblevik.core.domain.mp.FunctionImpl;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;

interface FunctionImplConverter {
    boolean isApplicable(FunctionImpl model);

    boolean isApplicable(FunctionImplDto dto);

    FunctionImplDto toDto(FunctionImpl model);

    FunctionImpl toModel(FunctionImplDto dto);
}
