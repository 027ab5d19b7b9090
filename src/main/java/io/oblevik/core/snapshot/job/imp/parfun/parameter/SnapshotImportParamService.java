/*
 * Contract for the parameter import service used by snapshot jobs. It imports parameters from two
 * kinds of configuration under a profile, converts snapshot parameter models with region info into
 * DTOs, exposes the shared ImportHelper, and checks whether an external data source code is known.
 */
package io.oblevik.core.snapshot.job.imp.parfun.parameter;

import io.oblevik.core.imports.parameter.ImportHelper;
import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.imports.parameter.configuration.AiModelSourceImportConfiguration;
import io.oblevik.core.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterModel;

public interface SnapshotImportParamService {
    ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration configuration, String currentProfileCode);

    ParameterImportResult importParameter(AiModelSourceImportConfiguration configuration, String currentProfileCode);

    ParameterDto convertParameterModelToDto(ParameterModel model, ParFunRegionInfoModel regionInfo);

    ImportHelper getImportHelper();

    boolean doesExternalSourceExist(String externalSourceCode);
}
