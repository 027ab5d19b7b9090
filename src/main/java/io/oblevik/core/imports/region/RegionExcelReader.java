/*
 * Opens an .xlsx workbook with Apache POI and imports its first three sheets in a fixed chain:
 * regions, then versions, then schedules. Each stage receives a map from identifiers to database
 * ids saved by the previous stage. A stage runs only if the stage before it produced a non-empty
 * result. Interruption is checked before every stage, and the workbook stays open for the whole
 * chain because every stage runs inside the try block.
 */
package io.oblevik.core.imports.region;

import io.oblevik.core.exception.rights.MissingProfileRightsException;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@Slf4j
public class RegionExcelReader {

    /**
     * Error kinds passed to RegionExcelProcessor.onFailure; MISSING_REGIONS is raised when not a
     * single region row was saved.
     */
    public enum RegionReaderErrorType {
        EXCEPTION, MISSING_REGION, MISSING_REGIONS, MISSING_VERSION, MISSING_VERSIONS, MISSING_ACTIVE_VERSION, INCORRECT_SCHEDULE_DATE
    }

    /**
     * Sheets are addressed by position, not by name; the same order is checked by
     * RegionExcelValidator.
     */
    private static final int REGIONS_SHEET_INDEX = 0;
    private static final int VERSIONS_SHEET_INDEX = 1;
    private static final int SCHEDULES_SHEET_INDEX = 2;

    void loadData(@NotNull InputStream xlsInputStream, @NotNull RegionExcelProcessor processor) throws IOException, MissingProfileRightsException {

        // Parsing consumes the whole stream. A MissingProfileRightsException from the region stage
        // leaves through this block, so the workbook is still closed.
        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsInputStream)) {
            log.debug("loading region data from excel");

            if (processor.isInterrupted()) {
                return;
            }

            RegionSheetDataExtractor sheetDataExtractor = new RegionSheetDataExtractor(processor);
            sheetDataExtractor
                    .extract(workbook.getSheetAt(REGIONS_SHEET_INDEX))
                    .ifPresent(savedRegions -> importVersionAndSchedule(processor, workbook, savedRegions));
        }

        // Also logged when the load stopped early because of an interruption.
        log.debug("region data from excel loaded");
    }

    private void importVersionAndSchedule(@NotNull RegionExcelProcessor processor, XSSFWorkbook workbook,
                                          Map<RegionIdentifier, Integer> savedRegionsToIdMapping) {
        if (processor.isInterrupted()) {
            return;
        }

        RegionVersionSheetDataExtractor versionSheetDataExtractor = new RegionVersionSheetDataExtractor(processor);
        // An empty result from the versions stage skips the schedules sheet entirely.
        versionSheetDataExtractor
                .extract(workbook.getSheetAt(VERSIONS_SHEET_INDEX), savedRegionsToIdMapping)
                .ifPresent(savedVersions -> importSchedule(processor, workbook, savedVersions));

    }


    private void importSchedule(@NotNull RegionExcelProcessor processor, XSSFWorkbook workbook,
                                Map<RegionVersionIdentifier, Integer> savedVersionsToIdMapping) {
        if (processor.isInterrupted()) {
            return;
        }

        RegionVersionScheduleSheetDataExtractor scheduleSheetDataExtractor = new RegionVersionScheduleSheetDataExtractor(processor);
        scheduleSheetDataExtractor
                .extract(workbook.getSheetAt(SCHEDULES_SHEET_INDEX), savedVersionsToIdMapping);
    }

}
