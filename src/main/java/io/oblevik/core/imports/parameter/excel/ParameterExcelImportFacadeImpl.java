/*
 * Chooses how a parameter's entries are fetched, then delegates the import. Parameters flagged as
 * an external source get an empty executor, so the workbook's data sheet is not read and no
 * dictionaries are loaded. All others get an ExcelEntriesImportExecutor that streams the data
 * sheet with the shared strings and the entry import service, with every dictionary loaded up
 * front. The resulting configuration and the profile code go to ParameterImportFacade, whose
 * result is returned unchanged.
 */
package io.oblevik.core.imports.parameter.excel;

import io.oblevik.core.dictionary.Dictionary;
import io.oblevik.core.imports.parameter.ParameterImportFacade;
import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import io.oblevik.core.imports.parameter.entry.executor.ExcelEntriesImportExecutor;
import io.oblevik.core.imports.parameter.entry.executor.ParameterEntryExcelImportService;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.DictionaryService;
import io.oblevik.core.service.IntegerProgressListener;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ParameterExcelImportFacadeImpl implements ParameterExcelImportFacade {

    private final ParameterImportFacade parameterImportFacade;
    private final ParameterEntryExcelImportService entryExcelImportService;
    private final DictionaryService dictionaryService;

    @Override
    public ParameterImportResult importParameter(
        ParameterDto parameter, ParameterExcelData data, IntegerProgressListener detailProgressListener, String currentProfileCode
    ) {
        EntriesFetchExecutorImportConfiguration importConfiguration = parameter.isExternalSource()
            ? EntriesFetchExecutorImportConfiguration.createEmptyExecutor(parameter)
            : new EntriesFetchExecutorImportConfiguration(
                createExcelEntriesExecutor(data, detailProgressListener), parameter
            );

        return parameterImportFacade.importParameter(importConfiguration, currentProfileCode);
    }

    /**
     * Dictionaries are fetched again on each call, so each import sees the current set. Only the
     * reader, the shared strings and the data sheet id are taken from data; the configuration
     * sheet id plays no part in reading entries.
     */
    private ExcelEntriesImportExecutor createExcelEntriesExecutor(
        ParameterExcelData data, IntegerProgressListener detailProgressListener
    ) {
        Set<Dictionary> dictionaries = dictionaryService.findAllDictionaries();
        return new ExcelEntriesImportExecutor(
            new ExcelEntriesImportExecutor.ExcelProperties(data.getReader(), data.getSharedStrings(), data.getDataSheetId()),
            detailProgressListener,
            entryExcelImportService,
            dictionaries
        );
    }
}
