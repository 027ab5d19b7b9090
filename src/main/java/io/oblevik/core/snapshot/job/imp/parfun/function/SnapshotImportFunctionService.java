/*
 * Contract for importing snapshot function models into the system, as global functions, as
 * functions tied only to a profile, or as functions tied to a region. Each call takes a validator
 * configuration and reports its outcome as a FunctionImportResult rather than a bare status.
 */
package io.oblevik.core.snapshot.job.imp.parfun.function;

import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.imports.function.FunctionValidator;
import io.oblevik.core.snapshot.model.FunctionModel;
import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;

public interface SnapshotImportFunctionService {

    FunctionImportResult importGlobalFunction(FunctionModel fModel, String currentProfileCode, FunctionValidator.Configuration functionValidatorConfiguration);

    FunctionImportResult importProfileOnlyFunction(FunctionModel fModel, String currentProfile, FunctionValidator.Configuration functionValidatorConfiguration);

    FunctionImportResult importRegionParamDefinition(ParFunRegionInfoModel regionInfo, FunctionModel functionModel, String currentProfileCode, FunctionValidator.Configuration functionValidatorConfiguration);

}
