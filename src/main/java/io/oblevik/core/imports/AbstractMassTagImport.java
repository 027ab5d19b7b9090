/*
 * Reads tag rows from the workbooks the mass-import base class hands over and passes each to the
 * subclass's saveTag. Both import hooks open a stream and delegate to importTags. importTags
 * resolves column positions once per file from the header row, skips rows without a name, and
 * checks between rows whether importStatus was interrupted. importTag turns each TagImportResult,
 * or a runtime failure of saveTag, into a per-tag FileImportStatus, so one failing tag does not
 * end the file.
 */
package io.oblevik.core.imports;

import io.oblevik.core.imports.tag.TagImportResult;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Imports tags from the first sheet of .xlsx files (one file or a zip of them). The first row is
 * the header; the columns name, description, active and access control are found by their
 * header texts (parametrization.tags.excel.dataSheet.columns.*), else taken in that order. Each
 * data row becomes a TagDto given to saveTag, and its result is recorded in importStatus.
 */
public abstract class AbstractMassTagImport extends AbstractMassImporter {

    /**
     * Prefix joined with each entry of COLUMNS to form the message key that lists that column's
     * accepted header texts.
     */
    private static final String COLUMNS_KEY = "parametrization.tags.excel.dataSheet.columns.";
    private static final List<String> COLUMNS = List.of("name", "description", "active", "accessControl");
    /**
     * These indexes address both COLUMNS and the array returned by resolveColumns, so they must
     * stay in the same order as COLUMNS.
     */
    private static final int NAME = 0;
    private static final int DESCRIPTION = 1;
    private static final int ACTIVE = 2;
    private static final int ACCESS_CONTROL = 3;

    protected AbstractMassTagImport(String uploadedFilename, ImportResultHandler handler) {
        super(uploadedFilename, handler, ValidationLevel.GLOBAL);
    }

    protected abstract TagImportResult saveTag(TagDto tag);

    @Override
    protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException {
        // Reads the entry from the zip itself rather than the extracted copy; fileName serves only
        // as the label in the recorded statuses.
        try (InputStream stream = zipFile.getInputStream(entry)) {
            importTags(stream, fileName);
        }
    }

    @Override
    protected void importData(String fileName) throws IOException {
        try (InputStream stream = new FileInputStream(fileName)) {
            importTags(stream, fileName);
        }
    }

    private void importTags(InputStream stream, String fileName) throws IOException {
        // Try-with-resources closes the workbook after the rows are read; the stream is closed by
        // the calling hook.
        try (Workbook workbook = new XSSFWorkbook(stream)) {
            DataFormatter formatter = new DataFormatter();
            // Only the first sheet is read; any further sheets are ignored.
            Sheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rows = sheet.iterator();
            // A sheet with no rows imports nothing and records no status for the file.
            if (!rows.hasNext()) {
                return;
            }
            int[] columns = resolveColumns(rows.next(), formatter);
            // The interrupt check runs before each data row, so a stop takes effect mid-file,
            // after the current tag is saved.
            while (rows.hasNext() && !importStatus.isInterrupted()) {
                Row row = rows.next();
                String name = cell(row, columns[NAME], formatter);
                // rows without a name (e.g. formatted but empty rows) are not tags
                if (StringUtils.isNotBlank(name)) {
                    importTag(toTag(row, columns, formatter), fileName);
                }
            }
        }
    }

    private void importTag(TagDto tag, String fileName) {
        try {
            TagImportResult result = saveTag(tag);
            importStatus.addFileStatus(toFileStatus(result, tag.getName(), fileName));
        } catch (RuntimeException e) {
            log.error("import of tag {} failed", tag.getName(), e);
            importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(fileName, tag.getName(), e.getMessage()));
        }
    }

    private static ImportStatus.FileImportStatus toFileStatus(TagImportResult result, String tagName, String fileName) {
        // Statuses are labelled with the category code when the result has one, otherwise with the
        // tag name.
        String code = result.getCategoryCode() != null ? result.getCategoryCode() : tagName;
        GeneralImportStatus status = result.getImportStatus();
        if (status == GeneralImportStatus.ERROR) {
            return ImportStatus.FileImportStatus.createFailedImport(fileName, code, result.getMessage());
        }
        if (status == GeneralImportStatus.SKIP) {
            return ImportStatus.FileImportStatus.createSkipped(fileName, code, result.getMessage());
        }
        if (status == GeneralImportStatus.WARNING) {
            return ImportStatus.FileImportStatus.createWarningImport(fileName, code, result.getMessage());
        }
        // Any status other than ERROR, SKIP and WARNING, null included, counts as done, with the
        // result's message kept as fault info.
        return ImportStatus.FileImportStatus.createDoneImport(fileName, code).withFaultInfo(result.getMessage());
    }

    private static TagDto toTag(Row row, int[] columns, DataFormatter formatter) {
        TagDto tag = new TagDto();
        // The name was checked as not blank before this call, so the trimmed name is never empty.
        tag.setName(cell(row, columns[NAME], formatter).trim());
        tag.setDescription(StringUtils.trimToNull(cell(row, columns[DESCRIPTION], formatter)));
        // An empty cell leaves a tag active and without access control.
        tag.setActive(toBoolean(cell(row, columns[ACTIVE], formatter), true));
        tag.setAccessControl(toBoolean(cell(row, columns[ACCESS_CONTROL], formatter), false));
        return tag;
    }

    /**
     * Blank keeps the default; "true", "yes", "y", "on", "t" and "1" (any case) are true.
     */
    private static boolean toBoolean(String value, boolean defaultValue) {
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        String trimmed = value.trim();
        // BooleanUtils.toBoolean covers the words, and "1" is tested separately; "No", "0" and "2"
        // all give false, " TRUE " gives true after the trim.
        return "1".equals(trimmed) || BooleanUtils.toBoolean(trimmed);
    }

    private static int[] resolveColumns(Row header, DataFormatter formatter) {
        int[] columns = new int[COLUMNS.size()];
        // Each column starts at its default position c and moves to the first header cell whose
        // trimmed text is one of its accepted names. For example, a name header in cell 2 with no
        // matching description header gives name 2 and description 1. Two columns can end up
        // reading the same cell.
        for (int c = 0; c < COLUMNS.size(); c++) {
            columns[c] = c;
            List<String> names = Messages.multiMessage(COLUMNS_KEY + COLUMNS.get(c));
            // getLastCellNum is -1 for a row with no cells; Math.max makes the loop run zero times
            // then, keeping the default positions.
            for (int i = 0; i < Math.max(header.getLastCellNum(), 0); i++) {
                if (names.contains(formatter.formatCellValue(header.getCell(i)).trim())) {
                    columns[c] = i;
                    break;
                }
            }
        }
        return columns;
    }

    private static String cell(Row row, int index, DataFormatter formatter) {
        // A missing cell is null, which the formatter renders as an empty string, so callers never
        // receive null.
        return formatter.formatCellValue(row.getCell(index));
    }
}
