/*
 * Converts AI model source data between the API DTO and the runtime snapshot model. Only the file
 * name and upload date cross into the model; dates go through `DateUtil`.
 */
package io.oblevik.core.snapshot.model;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.utils.DateUtil;
import io.oblevik.runtime.core.datasource.snapshot.parameter.AiModelSourceModel;

public class AiModelSourceModelFactory {

    public static AiModelSourceModel toModel(final AiModelSourceDto dto){
        final AiModelSourceModel result = new AiModelSourceModel();
        result.setFileName(dto.fileName());
        result.setUploadDate(DateUtil.convertToDate(dto.uploadDate()));
        return result;
    }

    /**
     * The model carries no content bytes or parameter, so the caller must supply both to rebuild a
     * complete DTO.
     */
    public static AiModelSourceDto toDto(final AiModelSourceModel model, final byte[] modelContent,
                                         final ParameterDto parameterDto){
        return new AiModelSourceDto(parameterDto,
                model.getFileName(),
                DateUtil.convertToLocalDateTime(model.getUploadDate()),
                modelContent);
    }
}
