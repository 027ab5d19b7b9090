/*
 * Callback contract the sheet extractors drive row by row. The process methods import a region,
 * version or schedule and report the database ids later sheets use for linking. onFailure records
 * a row's or sheet's error, and isInterrupted lets the extractor loops stop early.
 */
package io.oblevik.core.imports.region;

import io.oblevik.core.exception.rights.MissingProfileRightsException;
import io.oblevik.core.imports.region.RegionExcelReader.RegionReaderErrorType;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;

import java.util.OptionalInt;

public interface RegionExcelProcessor {

    /**
     * The returned id is stored against the region identifier so rows on the versions sheet can be
     * linked to it.
     */
    int processRegionAndGetId(RegionDto dto, String xlsSheetName, int xlsRowNumber) throws MissingProfileRightsException;

    OptionalInt processVersionAndGetId(RegionVersionDto versionDto, String xlsSheetName, int xlsRowNumber);

    void processSchedule(RegionVersionScheduleDto dto, String xlsSheetName, int xlsRowNumber);

    boolean isInterrupted();

    void onFailure(String xlsSheetName, int xlsRowNumber, RegionReaderErrorType errorType);

    void onFailure(String xlsSheetName, int xlsRowNumber, RegionReaderErrorType errorType, Exception exc);

}
