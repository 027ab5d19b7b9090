/*
 * Hands parameter imports to ParameterImportFacade for both configuration kinds. A missing region
 * or region version is caught, logged and returned as an ERROR result carrying the exception's
 * message; other exceptions reach the caller. Model-to-DTO conversion goes through a
 * ParameterModelFactory built in the constructor. The injected ImportHelper is returned as it is,
 * and external source checks go to ExternalDataSourceProvider.
 */
package io.oblevik.core.snapshot.job.imp.parfun.parameter;

import io.oblevik.common.external.ExternalDataSourceProvider;
import io.oblevik.core.exception.region.RegionNotFoundException;
import io.oblevik.core.exception.region.RegionVersionNotFoundException;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportTagUtils;
import io.oblevik.core.imports.parameter.ImportHelper;
import io.oblevik.core.imports.parameter.ParameterImportFacade;
import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.imports.parameter.configuration.AiModelSourceImportConfiguration;
import io.oblevik.core.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.parameter.ParameterIdentifier;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;
import io.oblevik.core.snapshot.model.ParameterModelFactory;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterModel;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SnapshotImportParamServiceImpl implements SnapshotImportParamService {

    private final ParameterImportFacade importFacade;
    private final ParameterModelFactory factory;
    private final ImportHelper helper;
    private final ExternalDataSourceProvider coreExternalDataSourceProvider;

    @Autowired
    public SnapshotImportParamServiceImpl(ParameterImportFacade importFacade, RegionService regionService, TagService tagService, ImportHelper importHelper, ImportTagUtils importTagUtils, ExternalDataSourceProvider coreExternalDataSourceProvider) {
        this.importFacade = importFacade;
        // Built here from the region service, tag service and tag utilities rather than injected,
        // so this service owns its factory.
        factory = new ParameterModelFactory(regionService, tagService, importTagUtils);
        helper = importHelper;
        this.coreExternalDataSourceProvider = coreExternalDataSourceProvider;
    }

    @Override
    public ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration importConfiguration, String currentProfileCode) {
        try {
            return importFacade.importParameter(importConfiguration, currentProfileCode);
        } catch (RegionNotFoundException | RegionVersionNotFoundException e) {
            log.error(e.getMessage(), e);
            // The error result identifies the parameter by code alone, with no region info, and
            // uses the constructor without a path.
            return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(importConfiguration.getParameter().getCode()), e.getMessage());
        }
    }

    @Override
    public ParameterImportResult importParameter(AiModelSourceImportConfiguration importConfiguration, String currentProfileCode) {
        try {
            return importFacade.importParameter(importConfiguration, currentProfileCode);
        } catch (RegionNotFoundException | RegionVersionNotFoundException e) {
            log.error(e.getMessage(), e);
            // Handles the same two region exceptions as the entries-fetch overload and builds the
            // same kind of result from the AI model configuration's parameter.
            return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(importConfiguration.getParameter().getCode()), e.getMessage());
        }
    }

    private ParameterIdentifier createIdentifier(String parameterCode) {
        return new ParameterIdentifier(parameterCode);
    }

    @Override
    public ParameterDto convertParameterModelToDto(ParameterModel model, ParFunRegionInfoModel regionInfo) {
        return factory.create(model, regionInfo);
    }

    @Override
    public ImportHelper getImportHelper() {
        return helper;
    }

    @Override
    public boolean doesExternalSourceExist(String externalSourceCode) {
        // The answer comes entirely from the injected external data source provider for the given
        // code.
        return coreExternalDataSourceProvider.hasExternalDataSourceWith(externalSourceCode);
    }
}
