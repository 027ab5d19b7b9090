/*
 * Passes each parsed Excel row to MassRegionImportService and records the outcome in the shared
 * ImportStatus. Each row's entry is keyed by the file's base name and a "sheet - row" label.
 * Regions are imported only after a write-rights check on their profile code, which throws instead
 * of recording a failure. Versions and schedules go straight to the service. A done entry is
 * written only after the service call returns, so a throwing import leaves no done entry and the
 * exception reaches the extractor that called it. Interruption is read from the same ImportStatus,
 * so the reader's loops stop as soon as the status is marked interrupted.
 */
package io.oblevik.core.imports.region;

import static io.oblevik.core.imports.ImportStatus.FileImportStatus.createFailedImport;
import static org.apache.commons.io.FilenameUtils.getName;

import io.oblevik.core.exception.rights.MissingProfileRightsException;
import io.oblevik.core.exception.rights.MissingProfileRightsException.ProfileRight;
import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.ImportStatus.FileImportStatus;
import io.oblevik.core.imports.region.RegionExcelReader.RegionReaderErrorType;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.OptionalInt;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
class MassRegionProcessor implements RegionExcelProcessor {

    /**
     * May hold a full path; getName keeps only the last segment for status entries, so
     * "/tmp/up/regions.xlsx" is recorded as "regions.xlsx".
     */
    private String fileName;
    private ImportStatus importStatus;
    private OverrideActionConfiguration overrideConfiguration;
    private MassRegionImportService regionImportService;

    @Override
    public int processRegionAndGetId(RegionDto regionDto, String xlsSheetName, int xlsRowNumber) throws MissingProfileRightsException {
        // The rights check runs before any write. The exception is rethrown by
        // RegionSheetDataExtractor, so it ends the whole load instead of failing one row.
        if (regionImportService.hasNoImportAndWriteRights(regionDto.getProfileCode())) {
            throw new MissingProfileRightsException(regionDto.getProfileCode(), ProfileRight.WRITE);
        }
        // The override flag lets the service decide whether an existing region with the same code
        // is replaced.
        int regionId = regionImportService.importRegion(regionDto, overrideConfiguration.isOverrideRegions());
        importStatus.addFileStatus(createDoneImportStatus(xlsSheetName, xlsRowNumber));
        return regionId;
    }

    @Override
    public OptionalInt processVersionAndGetId(RegionVersionDto versionDto, String xlsSheetName, int xlsRowNumber) {
        Integer versionId = regionImportService.importRegionVersion(versionDto, overrideConfiguration.isOverrideVersions());
        importStatus.addFileStatus(createDoneImportStatus(xlsSheetName, xlsRowNumber));
        // A null id from the service becomes an empty OptionalInt rather than being unboxed.
        return versionId == null ? OptionalInt.empty() : OptionalInt.of(versionId);
    }

    private FileImportStatus createDoneImportStatus(String xlsSheetName, int xlsRowNumber) {
        return FileImportStatus.createDoneImport(getName(fileName), getRowId(xlsSheetName, xlsRowNumber));
    }

    @Override
    public void processSchedule(RegionVersionScheduleDto scheduleDto, String xlsSheetName, int xlsRowNumber) {
        regionImportService.importSchedule(scheduleDto);
        importStatus.addFileStatus(createDoneImportStatus(xlsSheetName, xlsRowNumber));
    }

    @Override
    public void onFailure(String xlsSheetName, int xlsRowNumber, RegionReaderErrorType errorType) {
        // Delegates with a null exception, so this overload suits error types whose branch does
        // not read the exception.
        onFailure(xlsSheetName, xlsRowNumber, errorType, null);
    }

    @Override
    public void onFailure(String xlsSheetName, int xlsRowNumber, RegionReaderErrorType errorType, Exception exc) {
        String rowId = getRowId(xlsSheetName, xlsRowNumber);
        String baseFileName = getName(fileName);
        switch (errorType) {
            case EXCEPTION:
                log.error("", exc);
                // The exception's own message becomes the failure text shown for the row.
                importStatus.addFileStatus(createFailedImport(baseFileName, rowId, exc.getMessage()));
                break;
            case MISSING_REGION:
                importStatus.addFileStatus(createFailedImport(baseFileName, rowId,
                        Messages.message("region.import.noRegionError", xlsRowNumber)));
                break;
            case MISSING_VERSION:
                importStatus.addFileStatus(createFailedImport(baseFileName, rowId,
                        Messages.message("region.import.noRegionVersionError", xlsRowNumber)));
                break;
            case MISSING_VERSIONS:
                importStatus.addFileStatus(createFailedImport(baseFileName, rowId,
                        Messages.message("region.import.no.region.versions")));
                break;
            case MISSING_ACTIVE_VERSION:
                importStatus.addFileStatus(createFailedImport(baseFileName, rowId,
                        Messages.message("region.import.missing.active.versions")));
                break;
            case INCORRECT_SCHEDULE_DATE:
                log.error("", exc);
                importStatus.addFileStatus(createFailedImport(baseFileName, rowId,
                        Messages.message("region.import.incorrectDate", xlsRowNumber)));
                break;
            default:
                throw new UnsupportedOperationException("Support for error type " + errorType + " has not been implemented");
        }

    }

    @Override
    public boolean isInterrupted() {
        // Reads the shared status on every call, so an interruption set elsewhere stops the
        // extractor loops at their next check.
        return importStatus.isInterrupted();
    }

    private String getRowId(String sheetName, int rowNo) {
        // For sheet "Regions" and row 5 the label is "Regions - 5".
        return sheetName + " - " + rowNo;
    }
}
