/*
 * Reads the layout and configuration of a parameter workbook that POI's XSSFReader streams.
 * extractExcelMetadata maps sheet names to ids, finds the configuration sheet, the data sheet and
 * an optional mark sheet, and loads the shared strings. It records validation faults on the
 * ImportStatus and returns the handles only when the layout passes and the import is not
 * interrupted. The extract…Definition methods then join the first cell of each configuration row
 * into JSON and map it to ExpParameterDto with Jackson. They convert it to ParameterDto and
 * replace its categories and region with stored ones, turning JSON errors into ImportException.
 */
package io.oblevik.core.imports.parameter.excel;

import io.oblevik.core.exports.CoreSheetMarkType;
import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.ImportTagUtils;
import io.oblevik.core.imports.parameter.entry.executor.ParameterEntryExcelImportService;
import io.oblevik.core.mp.api.dto.ExpParameterDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.service.StreamExcelReader;
import io.oblevik.core.mp.service.converter.ExpParameterDtoConverter;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.runtime.exception.ImportException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;
import static io.oblevik.runtime.core.datasource.snapshot.Messages.multiMessage;

@Component
@RequiredArgsConstructor
public class ParameterExcelDataExtractor {

    private final StreamExcelReader streamParameterEntriesProcessor;
    private final ParameterEntryExcelImportService entryExcelImportService;
    private final RegionService regionService;
    private final ImportTagUtils importTagUtils;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ExpParameterDtoConverter converter = new ExpParameterDtoConverter();

    /**
     * Builds the parameter and the exported matrix owner from the configuration sheet. A
     * JacksonException from parsing or mapping is rethrown as ImportException with the original as
     * cause; an ImportException from an empty sheet passes through unchanged.
     */
    public ExcelParameterDto extractParameterDefinition(
            XSSFReader reader, String configSheetId, String[] sharedStrings, String currentProfileCode
    ) throws IOException, InvalidFormatException {
        try {
            String serializedConfiguration = serializeConfiguration(reader, configSheetId, sharedStrings);
            return deserializeConfiguration(serializedConfiguration, currentProfileCode);
        }
        catch (JacksonException ex) {
            throw new ImportException(message("parametrization.parameters.import.error.incorrectConfigData"), ex);
        }
    }

    /**
     * Works like extractParameterDefinition, but pairs the converted parameter with an AI model
     * source. The converter builds that source from the exported definition, the converted
     * parameter and the raw model bytes.
     */
    public Pair<ParameterDto, AiModelSourceDto> extractAiModelParameterDefinition(
            XSSFReader reader, String configSheetId, String[] sharedStrings, String currentProfileCode, byte[] aiModelContent
    ) throws IOException, InvalidFormatException {
        try {
            String serializedConfiguration = serializeConfiguration(reader, configSheetId, sharedStrings);
            return deserializeAiModelConfiguration(serializedConfiguration, currentProfileCode, aiModelContent);
        }
        catch (JacksonException ex) {
            throw new ImportException(message("parametrization.parameters.import.error.incorrectConfigData"), ex);
        }
    }

    /**
     * Appends row[0] of every row with no separator, so a JSON document split over several rows is
     * rebuilt in row order: rows {"a": and 1} give {"a":1}. A sheet that yields no text leaves the
     * builder empty and is rejected before Jackson sees it.
     */
    private String serializeConfiguration(
            XSSFReader reader, String configSheetId, String[] sharedStrings
    ) throws IOException, InvalidFormatException {
        StringBuilder configAsJson = new StringBuilder();
        entryExcelImportService.processEntriesDataStream(
                reader, configSheetId, sharedStrings, row -> configAsJson.append(row[0])
        );
        if (configAsJson.isEmpty()) {
            throw new ImportException(message("parametrization.parameters.import.error.incorrectDataInConfigSheet"));
        }
        return configAsJson.toString();
    }

    private ExcelParameterDto deserializeConfiguration(String serializedConfiguration, String currentProfileCode) throws IOException {
        ExpParameterDto expParameter = readSerializedExportedParameter(serializedConfiguration);
        ParameterDto dto = convertToModel(currentProfileCode, expParameter);
        // The matrix owner is taken from the exported DTO, because the converted ParameterDto is
        // not asked for it.
        return new ExcelParameterDto(dto, expParameter.getMatrixOwner());
    }

    private Pair<ParameterDto, AiModelSourceDto> deserializeAiModelConfiguration(
            String serializedConfiguration, String currentProfileCode, byte[] aiModelContent
    ) throws IOException {
        ExpParameterDto expParameter = readSerializedExportedParameter(serializedConfiguration);
        ParameterDto param = convertToModel(currentProfileCode, expParameter);
        AiModelSourceDto aiModelSourceDto = converter.toAiModelSource(expParameter, param, aiModelContent);
        return Pair.of(param, aiModelSourceDto);
    }

    private ExpParameterDto readSerializedExportedParameter(String serializedConfiguration) throws JacksonException {
        return objectMapper.readValue(serializedConfiguration, ExpParameterDto.class);
    }

    /**
     * Categories and region read from the file are swapped for stored ones when present. An empty
     * category list and a null region are left exactly as the converter produced them.
     */
    private ParameterDto convertToModel(String currentProfileCode, ExpParameterDto expParameter) {
        ParameterDto param = converter.toModel(expParameter);
        if (!param.getCategories().isEmpty()) {
            reloadCategoriesWithFetchedFromDB(param);
        }
        if (param.getRegion() != null) {
            reloadRegionWithFetchedFromDB(param, currentProfileCode);
        }
        return param;
    }

    private void reloadCategoriesWithFetchedFromDB(ParameterDto parameterDto) {
        List<TagDto> existingTags = importTagUtils.getExistingTags(parameterDto.getCategories());
        parameterDto.setCategories(existingTags);
    }

    /**
     * Looks the region up by code within the given profile. If none is found, the region from the
     * file stays and this method sets no region version. Otherwise the stored region and the
     * profile's version replace it together.
     */
    private void reloadRegionWithFetchedFromDB(ParameterDto param, String currentProfileCode) {
        String regionCode = param.getRegion().getCode();
        RegionDto region = regionService.getByCode(regionCode, currentProfileCode);
        if (region != null) {
            RegionVersionDto version = regionService.findVersionForCurrentProfileBy(regionCode, currentProfileCode);
            param.setRegion(region);
            param.setRegionVersion(version);
        }
    }


    /**
     * Returns empty when the configuration or data sheet is missing, the mark sheet is wrong, or
     * importStatus reports an interruption; each failing check adds its own VALIDATION fault. The
     * returned reader is bound to pkg, so the package must stay open while the data is used.
     */
    public Optional<ParameterExcelData> extractExcelMetadata(
            OPCPackage pkg, String filename, ImportStatus importStatus, Predicate<String> containsFaultStatus
    ) throws IOException, OpenXML4JException {
        XSSFReader reader = new XSSFReader(pkg);
        Map<String, String> sheetsNameAndId = getSheetsNameWithId(reader);
        // Each key resolves to a list of accepted sheet names, and the two lists are matched by
        // position. The index of the first configuration name found also picks the data sheet
        // name. Example: with configuration names [C0, C1] and only C1 in the workbook, the index
        // is 1 and the data sheet id is looked up under the second data name.
        List<String> configNames = multiMessage("parametrization.parameters.excel.configurationSheet");
        List<String> dataNames = multiMessage("parametrization.parameters.excel.dataSheet");
        OptionalInt index = getIndex(configNames, sheetsNameAndId);
        String configSheetId = getSheetId(sheetsNameAndId, configNames, index);
        String dataSheetId = getSheetId(sheetsNameAndId, dataNames, index);
        // The mark sheet is found only by the fixed name "Mark"; when it is absent, no mark check
        // is made.
        String markSheetId = sheetsNameAndId.get("Mark");
        String[] sharedStrings = getSharedStrings(reader);
        if (!incorrectFormat(filename, configSheetId, dataSheetId, markSheetId, importStatus, reader, sharedStrings)
                && !importStatus.isInterrupted()) {
            return Optional.of(new ParameterExcelData(configSheetId, dataSheetId, sharedStrings, reader));
        }
        return Optional.empty();
    }

    /**
     * With no index, both ids become null and both missing-sheet faults are reported. A data name
     * at the index that is absent from the workbook also yields null.
     */
    private String getSheetId(Map<String, String> sheetsNameAndId, List<String> sheetNames, OptionalInt index) {
        return index.isPresent() ? sheetsNameAndId.get(sheetNames.get(index.getAsInt())) : null;
    }

    private Map<String, String> getSheetsNameWithId(XSSFReader reader) throws IOException, InvalidFormatException {
        try (InputStream workbookSheet = reader.getWorkbookData()) {
            return streamParameterEntriesProcessor.readSheetName2Ids(workbookSheet);
        }
    }

    private String[] getSharedStrings(XSSFReader reader) throws IOException, InvalidFormatException {
        try (InputStream sharedStringsStream = reader.getSharedStringsData()) {
            return streamParameterEntriesProcessor.readSharedStringsTable(sharedStringsStream);
        }
    }

    /**
     * The earliest position wins, so if a workbook holds several accepted configuration names, the
     * one first in message-list order is used.
     */
    private OptionalInt getIndex(List<String> configNames, Map<String, String> sheetsNameAndId) {
        for (int i = 0; i < configNames.size(); i++) {
            if (sheetsNameAndId.get(configNames.get(i)) != null) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    private boolean incorrectFormat(
        String filename, String configSheetId, String dataSheetId, String markSheetId, ImportStatus importStatus,
        XSSFReader reader, String[] sharedStrings
    ) throws IOException, InvalidFormatException {
        // All three checks run before they are combined with ||, so every layout problem of a file
        // is recorded, not only the first.
        boolean configSheetNotFound = configSheetNotFound(filename, configSheetId, importStatus);
        boolean dataSheetNotFound = dataSheetNotFound(filename, dataSheetId, importStatus);
        boolean incorrectMark = incorrectMarkSheetIfExists(filename, markSheetId, importStatus, reader, sharedStrings);

        return configSheetNotFound || dataSheetNotFound || incorrectMark;
    }

    private boolean incorrectMarkSheetIfExists(
        String filename, String markSheetId, ImportStatus importStatus, XSSFReader reader, String[] sharedStrings
    ) throws IOException, InvalidFormatException {
        // The callback overwrites the flag on each row, so the result reflects the last row the
        // stream delivers. It passes only when that row's first cell equals DECISION_TABLE's name;
        // an empty mark sheet leaves the flag false and fails. The one-element array is a holder
        // the lambda can assign.
        if (markSheetId != null) {
            final boolean[] correctMark = { false };
            streamParameterEntriesProcessor.processStream(
                reader.getSheet(markSheetId), sharedStrings, 0,
                row -> correctMark[0] = Objects.equals(row[0], CoreSheetMarkType.DECISION_TABLE.name())
            );
            if (!correctMark[0]) {
                addFault(filename, message("parametrization.parameters.import.error.incorrect.mark"), importStatus);
                return true;
            }
        }
        return false;
    }

    private boolean dataSheetNotFound(String filename, String dataSheetId, ImportStatus importStatus) {
        if (dataSheetId == null) {
            addFault(filename, message("parametrization.parameters.import.canNotFindDataSheet"), importStatus);
            return true;
        }
        return false;
    }

    private boolean configSheetNotFound(String filename, String configSheetId, ImportStatus importStatus) {
        if (configSheetId == null) {
            addFault(filename, message("parametrization.parameters.import.error.canNotFindConfigurationSheet"), importStatus);
            return true;
        }
        return false;
    }

    /**
     * Faults here carry no exception, are tagged VALIDATION and use the bare file name, so
     * "in/a.xlsx" is stored as "a.xlsx".
     */
    private void addFault(String filename, String faultInfo, ImportStatus importStatus) {
        ImportStatus.FileImportStatus fileStatus = new ImportStatus.FileImportStatus(
            FilenameUtils.getName(filename),
            null,
            faultInfo,
            ImportStatus.FileImportStatus.Phase.VALIDATION,
            ImportStatus.FileImportStatus.Status.ERROR
        );
        importStatus.addFileStatus(fileStatus);
    }

}
