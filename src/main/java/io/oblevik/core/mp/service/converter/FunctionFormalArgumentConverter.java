/*
 * Converts formal function arguments both ways by copying the id, the name, the data type and the
 * canonical class name. The class keeps no state, so one shared instance is handed out through
 * getInstance.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.domain.mp.functions.FunctionFormalArgument;
import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;

public class FunctionFormalArgumentConverter extends AbstractModelConverter<FunctionFormalArgument, FunctionFormalArgumentDto> {

    /**
     * A single eager instance; the implicit public constructor still allows others to be created.
     */
    private static final FunctionFormalArgumentConverter instance =
            new FunctionFormalArgumentConverter();

    public static FunctionFormalArgumentConverter getInstance() {
        return instance;
    }

    @Override
    public FunctionFormalArgument toModel(FunctionFormalArgumentDto dto) {
        FunctionFormalArgument ret = new FunctionFormalArgument();
        ret.setId(dto.getId());
        ret.setName(dto.getName());
        ret.setDataType(dto.getDataType());
        ret.setSpecifiedClassCanonicalName(dto.getSpecifiedClassCanonicalName());
        return ret;
    }

    @Override
    public FunctionFormalArgumentDto toDto(FunctionFormalArgument model) {
        // The data type and the name are set through the constructor, while the id and the class
        // name are set afterwards.
        FunctionFormalArgumentDto ret = new FunctionFormalArgumentDto(model.getDataType(), model.getName());
        ret.setId(model.getId());
        ret.setSpecifiedClassCanonicalName(model.getSpecifiedClassCanonicalName());
        return ret;
    }
}
