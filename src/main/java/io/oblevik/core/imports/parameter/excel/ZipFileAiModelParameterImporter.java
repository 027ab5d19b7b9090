/*
 * Imports one AI model parameter from a zip archive. The first .xlsx entry is the parameter
 * definition and the first .onnx entry supplies the model bytes. The spreadsheet goes through the
 * inherited single-file import. Its callback extracts the parameter and model source, sends them
 * to the service, and merges the result into the shared import status under the file name. A
 * failed model read is recorded as a fault, and the import then continues with null model content.
 */
package io.oblevik.core.imports.parameter.excel;

import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

@Slf4j
public class ZipFileAiModelParameterImporter extends ParameterExcelImportTemplate {

    private static final String EXCEL_FILE_EXTENSION = ".xlsx";
    private static final String AI_MODEL_FILE_EXTENSION = ".onnx";

    private final ZipFileAiModelParameterService zipFileAiModelParameterService;

    public ZipFileAiModelParameterImporter(ZipFileAiModelParameterService zipFileAiModelParameterService,
                                           ParameterExcelDataExtractor dataExcelExtractor,
                                           ExcelImportProperties importProperties) {
        super(dataExcelExtractor, importProperties);
        this.zipFileAiModelParameterService = zipFileAiModelParameterService;
    }

    public void importAiModelParameter(ZipFile zipFile, List<ZipEntry> entries,
                                       String fileName, String currentProfileCode) throws IOException {
        // Matching is a case-sensitive suffix check on the full entry name, so an entry ending
        // ".XLSX" is not found; when no entry matches, the whole method does nothing.
        Optional<ZipEntry> parameterDefinition = entries.stream().filter(this::isXlsxFile).findFirst();
        // The model is read before the spreadsheet is checked, and the value stays null when there
        // is no .onnx entry or its read fails.
        byte[] aiModelContent = entries
                .stream()
                .filter(this::isAiModelFile)
                .findFirst()
                .map(entry -> readAiModelFile(zipFile, fileName, entry))
                .orElse(null);

        if (parameterDefinition.isPresent()) {
            // The entry stream stays open until importSingleFile returns, since the callback reads
            // through it, and try-with-resources closes it afterwards.
            try (InputStream parameterDefinitionStream = zipFile.getInputStream(parameterDefinition.get())) {
                importSingleFile(parameterDefinitionStream, fileName,
                        data -> importAiModelParameter(fileName, data, currentProfileCode, aiModelContent));
            }
        }
    }

    private boolean isXlsxFile(ZipEntry e) {
        return e.getName().endsWith(EXCEL_FILE_EXTENSION);
    }

    private boolean isAiModelFile(ZipEntry e) {
        return e.getName().endsWith(AI_MODEL_FILE_EXTENSION);
    }

    private byte[] readAiModelFile(ZipFile zipFile, String fileName, ZipEntry entry) {
        try (InputStream aiModelStream = zipFile.getInputStream(entry)) {
            return aiModelStream.readAllBytes();
        } catch (IOException e) {
            // The fault records the underlying cause when there is one, otherwise the exception
            // itself; returning null lets the spreadsheet import go ahead without model bytes.
            addFault(fileName, e.getCause() != null ? e.getCause() : e, e.getMessage());
            return null;
        }
    }

    private void importAiModelParameter(String filename,
                                        ParameterExcelData parameterExcelData,
                                        String currentProfileCode, byte[] aiModelContent) throws IOException, InvalidFormatException {
        // The left side of the pair is the parameter and the right side is its AI model source;
        // both come from the config sheet, the shared strings, the profile code and the possibly
        // null model bytes.
        Pair<ParameterDto, AiModelSourceDto> extractedAiModelParameter = dataExcelExtractor.extractAiModelParameterDefinition(parameterExcelData.getReader(),
                parameterExcelData.getConfigSheetId(), parameterExcelData.getSharedStrings(), currentProfileCode, aiModelContent);
        ParameterImportResult parameterImportResult = zipFileAiModelParameterService.importAiModelParameter(extractedAiModelParameter.getLeft(),
                extractedAiModelParameter.getRight(), parameterExcelData, detailProgressListener, currentProfileCode);
        // The service's outcome is folded into the inherited importStatus, keyed by the archive's
        // file name, so every fault and result is reported under the same name.
        parameterImportResult.resolveImportResult(importStatus, filename);
    }

}
