/*
 * Imports a parameter from one workbook. importFile hands the template a callback that reads the
 * parameter definition from the configuration sheet for the given profile. The callback passes it
 * with the same workbook data to ParameterExcelImportFacade, and the result records its outcome on
 * the shared ImportStatus under the file name. Errors thrown in either step are handled by the
 * template's exception handling.
 */
package io.oblevik.core.imports.parameter.excel;

import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SingleExcelFileParameterImporter extends ParameterExcelImportTemplate {

    private final ParameterExcelImportFacade excelImportFacade;

    public SingleExcelFileParameterImporter(
        ParameterExcelImportFacade excelImportFacade, ParameterExcelDataExtractor dataExcelExtractor,
        ExcelImportProperties importProperties
    ) {
        super(dataExcelExtractor, importProperties);
        this.excelImportFacade = excelImportFacade;
    }

    private void importParameter(ParameterDto parameter, String filename, ParameterExcelData data, String currentProfileCode) {
        ParameterImportResult importResult = excelImportFacade.importParameter(
                parameter, data, detailProgressListener, currentProfileCode
        );
        importResult.resolveImportResult(importStatus, filename);

    }

    public void importFile(InputStream stream, String filename, String currentProfileCode) {
        super.importSingleFile(stream, filename, data -> {
            ExcelParameterDto excel =
                    getParameterDefinition(data.getReader(), data.getSharedStrings(), data.getConfigSheetId(), currentProfileCode);
            importParameter(excel.parameter(), filename, data, currentProfileCode);
        });
    }
}
