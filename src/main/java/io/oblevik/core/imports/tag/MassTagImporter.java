/*
 * Validates and imports tag spreadsheets. Before import, the first sheet of an .xlsx workbook is
 * checked for an accepted sheet name and an accepted header cell, and a failure is recorded on the
 * shared importStatus as a validation error. Tags handed to saveTag are passed on to the injected
 * facade with updates allowed. Progress goes to a listener only once one has been set, and
 * detailed progress is reported as inactive.
 */
package io.oblevik.core.imports.tag;

import io.oblevik.core.imports.AbstractMassTagImport;
import io.oblevik.core.imports.ImportResultHandler;
import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.ProgressListener;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.core.superpack.imports.MassImporter;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MassTagImporter extends AbstractMassTagImport implements MassImporter {

    /**
     * Receives every tag from saveTag, and importTag is always called with allowUpdate true, so a
     * tag whose name already exists is updated rather than skipped as forbidden.
     */
    private final TagImportFacade importFacade;
    /**
     * Null until setProgressListener is called; both status methods check it and otherwise do
     * nothing.
     */
    private ProgressListener progressListener;

    public MassTagImporter(String uploadedFilename, TagImportFacade importFacade, ImportResultHandler importResultHandler) {
        super(uploadedFilename, importResultHandler);
        this.importFacade = importFacade;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        return false;
    }

    /**
     * Left empty because isDetailProgressActive returns false, so the given listener is not
     * stored.
     */
    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {

    }

    /**
     * Reports the file under its bare name, because FilenameUtils.getName strips directories, so
     * "/tmp/up/tags.xlsx" is shown as "tags.xlsx".
     */
    protected void updateImportStatus(String fileName, int totalCount) {
        if (progressListener != null) {
            progressListener.nextFile(FilenameUtils.getName(fileName), totalCount);
        }
    }

    @Override
    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        if (progressListener != null) {
            progressListener.nextFile(Messages.message("import.validationStatus", FilenameUtils.getName(filename), activeFile, howManyEntries));
        }
    }

    @Override
    protected TagImportResult saveTag(TagDto category) {
        return importFacade.importTag(category, true);
    }

    /**
     * Returns true and records one VALIDATION/ERROR file status when the workbook cannot be read
     * or its first sheet fails the header check, and returns false without recording anything
     * otherwise. The workbook is closed in finally, and a failure to close it is only logged.
     */
    protected boolean isIncorrectFileFormat(final InputStream stream, String filename) {
        Workbook wb = null;
        try {
            wb = new XSSFWorkbook(stream);
            DataFormatter formatter = new DataFormatter();
            Sheet sheet = wb.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();
            // Only the first row is read here, and it is treated as the header row; an empty sheet
            // has none.
            if (!rowIterator.hasNext() || invalidFormat(formatter, sheet, rowIterator.next())) {
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), Messages.message("import.incorrectFileFormat"), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
                return true;
            }
            return false;
        } catch (IOException e) {
            log.error("", e);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), Messages.message("import.fileError"), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
            return true;
        } finally {
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException e) {
                    log.error("", e);
                }
            }
        }
    }

    /**
     * Both checks must pass. The sheet name must be one of the values multiMessage returns for the
     * data-sheet key, and the first cell of the header row, formatted as displayed text, must be
     * one of the accepted column names.
     */
    private boolean invalidFormat(DataFormatter formatter, Sheet sheet, Row row) {
        return !Messages.multiMessage("parametrization.tags.excel.dataSheet").contains(sheet.getSheetName()) || !Messages.multiMessage("parametrization.tags.excel.dataSheet.columns.name").contains(formatter.formatCellValue(row.getCell(0)));
    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    public String getObjectHeader() {
        return "table.column.tag";
    }



}
