/*
 * Imports schedule rows from the third sheet. Each row gives a profile code, region code, version
 * number and a yyyy-MM-dd valid-from date. The first three values are looked up in the map of
 * versions saved from the versions sheet to get the version id. The date is then parsed and the
 * entry is passed to the processor. An unknown version, an unparsable date or any other exception
 * is reported for that row, and the loop moves on to the next row until the data ends or the
 * processor is interrupted.
 */
package io.oblevik.core.imports.region;

import static io.oblevik.core.imports.region.RegionExcelReader.RegionReaderErrorType.EXCEPTION;
import static io.oblevik.core.imports.region.RegionExcelReader.RegionReaderErrorType.INCORRECT_SCHEDULE_DATE;
import static io.oblevik.core.imports.region.RegionExcelReader.RegionReaderErrorType.MISSING_VERSION;

import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

@Slf4j
class RegionVersionScheduleSheetDataExtractor extends AbstractDataExtractor {

    /**
     * A new formatter belongs to each extractor instance. SimpleDateFormat is lenient by default,
     * so out-of-range fields roll over instead of failing, and text after a parsable date is
     * ignored.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    RegionVersionScheduleSheetDataExtractor(final RegionExcelProcessor processor) {
        super(processor);
    }

    void extract(XSSFSheet scheduleSheet, Map<RegionVersionIdentifier, Integer> savedVersions) {
        log.debug("extracting schedule from schedule sheet");
        Iterator<Row> scheduleIterator = getDataIterator(scheduleSheet);

        while (!processor.isInterrupted() && scheduleIterator.hasNext()) {
                extractSchedule(processor, scheduleIterator.next(), savedVersions);
        }
        log.debug("extracting schedule from schedule sheet finished");
    }

    private void extractSchedule(RegionExcelProcessor processor, Row from,
                                 Map<RegionVersionIdentifier, Integer> savedVersions) {
        String[] values = readNValuesFrom(4, from);
        log.debug("extracted schedule entry:{}", (Object) values);
        // The 1-based row number matches what Excel shows.
        int rowNo = from.getRowNum() + 1;
        String sheetName = from.getSheet().getSheetName();

        try {
            saveSchedule(values, sheetName, rowNo, processor, savedVersions);

        } catch (Exception e) {
            processor.onFailure(sheetName, rowNo, EXCEPTION, e);
        }
    }

    private void saveSchedule(String[] values, String sheetName, int rowNo, RegionExcelProcessor processor,
                              Map<RegionVersionIdentifier, Integer> savedVersions) {
        String profileCode = values[0];
        String regionCode = values[1];
        String versionNumber = values[2];

        // The key is built from the cell values exactly as read, so they must equal the
        // identifiers the versions sheet stored.
        Integer versionId = savedVersions.get(createVersionIdentifier(profileCode, regionCode, versionNumber));
        if (versionId == null) {
            processor.onFailure(sheetName, rowNo, MISSING_VERSION);
            return;
        }

        RegionVersionScheduleDto scheduleEntry = new RegionVersionScheduleDto();
        scheduleEntry.setRegionVersionId(versionId);
        try {
            // The date is parsed before processSchedule, so a row with an invalid date never
            // reaches the import service.
            scheduleEntry.setValidFrom(dateFormatter.parse(values[3]));
            processor.processSchedule(scheduleEntry, sheetName, rowNo);
        } catch (ParseException e) {
            // Only parse errors are reported as INCORRECT_SCHEDULE_DATE; exceptions from
            // processSchedule reach the outer catch and are reported as EXCEPTION.
            processor.onFailure(sheetName, rowNo, INCORRECT_SCHEDULE_DATE, e);
        }
    }

    private RegionVersionIdentifier createVersionIdentifier(String profileCode, String regionCode, String versionNumber) {
        return new RegionVersionIdentifier(profileCode, regionCode, versionNumber);
    }

}
