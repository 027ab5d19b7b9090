/*
 * Checks that an uploaded workbook has at least three sheets before it is loaded. For each of the
 * first three sheets, the sheet name and the displayed text of the first cell of its first row
 * must appear among the accepted values of a localized multi-value message. The check returns
 * false at the first mismatch. Only the header row is inspected, and any sheets after the third
 * are ignored.
 */
package io.oblevik.core.imports.region;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.multiMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RegionExcelValidator {

    private static final int NUMBER_OF_EXPECTED_SHEETS = 3;

    /**
     * The stream is read through while parsing, so loading the same file afterwards needs a
     * separate stream.
     */
    public boolean isFileCorrect(InputStream xlsInputStream) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsInputStream)) {
            DataFormatter formatter = new DataFormatter();
            if (workbook.getNumberOfSheets() < NUMBER_OF_EXPECTED_SHEETS) {
                return false;
            }

            for (int i=0; i<NUMBER_OF_EXPECTED_SHEETS; i++) {
                XSSFSheet sheet = workbook.getSheetAt(i);
                Iterator<Row> rowIterator = sheet.iterator();
                // A sheet with no rows at all fails validation.
                if (!rowIterator.hasNext()) {
                    return false;
                }
                // POI's row iterator skips rows that do not exist, so the first present row is
                // taken as the header even if earlier rows are blank.
                Row row = rowIterator.next(); // nagłówki
                if (invalidFormat(formatter, sheet, row, i)) {
                    return false;
                }
            }
            return true;
        }
    }

    private boolean invalidFormat(DataFormatter formatter, XSSFSheet sheet, Row row, int sheetNumber) {
        switch (sheetNumber) {
            case 0:
                // DataFormatter renders the cell as it would be displayed, so numeric or formula
                // header cells are compared as text against the accepted values.
                return !multiMessage("region.excel.regionSheet").contains(sheet.getSheetName())
                        || !multiMessage("region.excel.regionSheet.profileCode").contains(formatter.formatCellValue(row.getCell(0)));
            case 1:
                return !multiMessage("region.excel.regionVersionSheet").contains(sheet.getSheetName())
                        || !multiMessage("region.excel.regionVersionSheet.profileCode").contains(formatter.formatCellValue(row.getCell(0)));
            case 2:
                return !multiMessage("region.excel.regionScheduleSheet").contains(sheet.getSheetName())
                        || !multiMessage("region.excel.regionScheduleSheet.profileCode").contains(formatter.formatCellValue(row.getCell(0)));
            default:
                // Unreachable from isFileCorrect, whose loop only passes indexes 0 to 2.
                throw new UnsupportedOperationException("Attempt to validate excel sheet with index outside of the range 0 - "
                        + (NUMBER_OF_EXPECTED_SHEETS-1) + " supported by validator");
        }
    }
}
