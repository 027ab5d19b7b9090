/*
 * Turns snapshot function models into FunctionDto objects through a FunctionModelFactory and
 * passes them to FunctionImportFacade. Global functions go to the facade with a null profile.
 * Profile-only functions get the profile set on the DTO and passed to the facade. Region functions
 * are built with the region info and passed with the current profile. Only the region path catches
 * exceptions and turns them into an ERROR result with a localized message; in the other two paths
 * exceptions reach the caller.
 */
package io.oblevik.core.snapshot.job.imp.parfun.function;

import io.oblevik.core.exception.region.RegionNotFoundException;
import io.oblevik.core.exception.region.RegionVersionNotFoundException;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.ImportTagUtils;
import io.oblevik.core.imports.function.FunctionImportFacade;
import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.imports.function.FunctionValidator;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionIdentifier;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.core.snapshot.model.FunctionModel;
import io.oblevik.core.snapshot.model.FunctionModelFactory;
import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import jakarta.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
class SnapshotImportFunctionServiceImpl implements SnapshotImportFunctionService {

    private final FunctionImportFacade functionImportFacade;
    /**
     * Built in the constructor from the region service, tag service and tag utilities rather than
     * injected, so each service instance owns its own factory.
     */
    private FunctionModelFactory functionFactory;

    @Autowired
    SnapshotImportFunctionServiceImpl(FunctionImportFacade functionImportFacade, RegionService regionService, TagService tagService, ImportTagUtils importTagUtils) {
        this.functionImportFacade = functionImportFacade;
        functionFactory = new FunctionModelFactory(regionService, tagService, importTagUtils);
    }

    @Override
    public FunctionImportResult importGlobalFunction(FunctionModel fModel, String currentProfileCode, FunctionValidator.Configuration functionValidatorConfiguration) {
        log.debug("importing global function:{}", fModel.getCode());
        return functionImportFacade.importFunction(functionFactory.create(fModel), functionValidatorConfiguration, null);
    }

    @Override
    public FunctionImportResult importProfileOnlyFunction(FunctionModel fModel, String currentProfile, FunctionValidator.Configuration functionValidatorConfiguration) {
        log.debug("importing profile-only function:{} with profileCode:{}", fModel.getCode(), currentProfile);
        FunctionDto functionDto = functionFactory.create(fModel);
        // The profile is set on the DTO and also passed to the facade, so both the stored function
        // and the import call carry it.
        functionDto.setProfileCode(currentProfile);
        return functionImportFacade.importFunction(functionDto, functionValidatorConfiguration, currentProfile);
    }

    @Override
    public FunctionImportResult importRegionParamDefinition(@NotNull ParFunRegionInfoModel regionInfo, FunctionModel function,
                                                            @NotNull String currentProfileCode, FunctionValidator.Configuration functionValidatorConfiguration) {
        log.debug("importing function:{} with region:{}", function.getCode(), regionInfo);
        // The try covers both building the DTO and importing it, so a failure in either becomes an
        // ERROR result instead of propagating.
        try {
            FunctionDto dto = functionFactory.create(function, regionInfo);
            return functionImportFacade.importFunction(dto, functionValidatorConfiguration, currentProfileCode);
        } catch (Exception e) {
            return getFunctionExceptionResult(function, regionInfo, e);
        }
    }

    /**
     * Logs the exception and builds an ERROR result whose message depends on the exception's exact
     * class. Because of the == comparison, a subclass of either region exception gets the generic
     * text. A missing region yields code, profile and region; a missing version yields code,
     * version and region; anything else yields code, profile, region and version.
     */
    private FunctionImportResult getFunctionExceptionResult(FunctionModel function, ParFunRegionInfoModel regionInfo, Exception e) {
        log.error("Error creating function", e);
        String message;
        if(e.getClass() == RegionNotFoundException.class)
            message = Messages.message("parametrization.functions.import.regionProfileNotFound",
                    function.getCode(), regionInfo.getProfileCode(), regionInfo.getRegionCode());
        else if(e.getClass() == RegionVersionNotFoundException.class)
            message = Messages.message("parametrization.functions.import.versionNotFound",
                    function.getCode(), regionInfo.getVersionNumber(), regionInfo.getRegionCode());
        else
            message = Messages.message("parametrization.function.import.saving.error.create", 
                    function.getCode(), regionInfo.getProfileCode(),regionInfo.getRegionCode(),regionInfo.getVersionNumber());
        // The result is marked as an IMPORT action, identified by the function code plus the
        // region info, and carries the model's log level.
        return new FunctionImportResult(GeneralImportStatus.ERROR, ImportResult.ImportAction.IMPORT,
                new FunctionIdentifier(function.getCode(), regionInfo), message, function.getLogLevel());
    }

}
