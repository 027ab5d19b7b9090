/*
 * Checks ExcelUtils.extractAndFormatCellValues, which reads the first n cells of a row as trimmed
 * text through a POI DataFormatter.
 */
package io.oblevik.core.imports;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelUtilsTest {

    @Test
    void readsFormattedTrimmedTextOfTheFirstCells() throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Row row = workbook.createSheet("regions").createRow(0);
            row.createCell(0).setCellValue("  PROFILE ");
            row.createCell(1).setCellValue(12);
            row.createCell(2).setCellValue(true);
            // Cell 4 lies past a count of four (indexes 0 to 3), so it is not read.
            row.createCell(4).setCellValue("beyond the count");

            String[] values = ExcelUtils.extractAndFormatCellValues(4, row, new DataFormatter());

            // Cell 3 was never created and comes back as empty text; numbers and booleans come out
            // as DataFormatter shows them, so 12 and TRUE.
            assertThat(values).containsExactly("PROFILE", "12", "TRUE", "");
        }
    }

    @Test
    void givesEmptyTextsForAnEmptyRow() throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Row row = workbook.createSheet("versions").createRow(3);

            // A row with no cells still gives one empty text per requested cell.
            assertThat(ExcelUtils.extractAndFormatCellValues(3, row, new DataFormatter())).containsExactly("", "", "");
        }
    }
}
