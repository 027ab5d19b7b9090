/*
 * Imports an AI model parameter through the general parameter import facade. It wraps the
 * parameter and its model source in one import configuration, then lets the facade run the import
 * for the given profile and return the facade's result as is.
 */
package io.oblevik.core.imports.parameter.excel;

import io.oblevik.core.imports.parameter.ParameterImportFacade;
import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.imports.parameter.configuration.AiModelSourceImportConfiguration;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.service.IntegerProgressListener;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ZipFileAiModelParameterServiceImpl implements ZipFileAiModelParameterService {

    /**
     * Injected through the Lombok-generated constructor because the field is final.
     */
    private final ParameterImportFacade parameterImportFacade;

    @Override
    public ParameterImportResult importAiModelParameter(ParameterDto currentSnapshotParameter,
                                                        AiModelSourceDto aiModelSourceDto,
                                                        ParameterExcelData parameterExcelData,
                                                        IntegerProgressListener detailProgressListener,
                                                        String currentProfileCode) {
        // The configuration pairs the snapshot parameter with its model source, so the facade
        // receives both in a single object.
        AiModelSourceImportConfiguration importConfiguration = new AiModelSourceImportConfiguration(
                currentSnapshotParameter,
                aiModelSourceDto);
        return parameterImportFacade.importParameter(importConfiguration, currentProfileCode);
    }

}
