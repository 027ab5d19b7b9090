/*
 * Contract for turning an extracted parameter and its AI model source into a stored parameter
 * import, returning a result that the zip importer merges into its status.
 */
package io.oblevik.core.imports.parameter.excel;

import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.service.IntegerProgressListener;

import jakarta.validation.constraints.NotNull;

public interface ZipFileAiModelParameterService {

    ParameterImportResult importAiModelParameter(@NotNull ParameterDto currentSnapshotParameter,
                                                 @NotNull AiModelSourceDto aiModelSourceDto,
                                                 @NotNull ParameterExcelData parameterExcelData,
                                                 @NotNull IntegerProgressListener detailProgressListener,
                                                 @NotNull String currentProfileCode);

}
