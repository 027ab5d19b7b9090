/*
 * Streams a small in-memory xlsx through StreamExcelReader using POI's XSSFReader parts. The
 * sheet-name map and the shared-strings array are read first, because the sheet stream is located
 * by id and its cells refer to strings by index. processStream then delivers the header row and
 * each data row to a handler. The tests cover gaps, empty rows, number and boolean cells, a sheet
 * without a header, and column letters turned into indexes.
 */
package io.oblevik.core.mp.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class StreamExcelReaderTest {

    private final StreamExcelReader reader = new StreamExcelReader();

    @Test
    void streamsRowsAfterTheHeaderWithGapsEmptyRowsAndTypes() throws Exception {
        XSSFReader xssf = open(workbook());
        Map<String, String> sheets;
        try (InputStream in = xssf.getWorkbookData()) {
            // Maps each sheet name to the part id that getSheet expects.
            sheets = reader.readSheetName2Ids(in);
        }
        assertThat(sheets).containsOnlyKeys("Mark", "DATA");
        String[] strings;
        try (InputStream in = xssf.getSharedStringsData()) {
            // Cells of type string hold only an index into this array, so processStream needs it.
            strings = reader.readSharedStringsTable(in);
        }
        assertThat(strings).contains("code", "a", "b");

        List<String[]> rows = new ArrayList<>();
        List<String[]> headers = new ArrayList<>();
        // Records the header row and each data row separately.
        ExcelHeaderRowHandler handler = new ExcelHeaderRowHandler() {
            @Override
            public void onHeaderRow(String[] headerValues) {
                headers.add(headerValues);
            }

            @Override
            public void onRow(String[] rowValues) {
                rows.add(rowValues);
            }
        };
        try (InputStream in = xssf.getSheet(sheets.get("DATA"))) {
            // With 1 the first row goes to onHeaderRow; with 0, used for the Mark sheet below,
            // every row goes to onRow.
            reader.processStream(in, strings, 1, handler);
        }
        assertThat(headers).containsExactly(new String[] {"code", "value", "flag"});
        // The number reads as "12.5" and booleans as "TRUE" and "FALSE". A missing middle cell
        // becomes "" and a missing leading cell does too. Rows whose only cell is blank, and rows
        // never created, produce nothing, and a row ends at its last present cell.
        assertThat(rows).containsExactly(
                new String[] {"a", "12.5", "TRUE"},
                new String[] {"b", "", "FALSE"},
                new String[] {"", "x y"});
        try (InputStream in = xssf.getSheet(sheets.get("DATA"))) {
            // The count matches the three delivered data rows.
            assertThat(reader.countDataRows(in)).isEqualTo(3);
        }

        List<String[]> mark = new ArrayList<>();
        try (InputStream in = xssf.getSheet(sheets.get("Mark"))) {
            // mark::add serves as the handler, so onRow is the only method a handler has to
            // supply.
            reader.processStream(in, strings, 0, mark::add);
        }
        assertThat(mark).containsExactly(new String[] {"DECISION_TABLE"});
    }

    @Test
    void columnIndexOfCellReferences() {
        assertThat(StreamExcelReader.columnIndex("A1")).isZero();
        // Letters count from zero, so C is 2; "AA" gives 1 × 26 + 1 − 1 = 26.
        assertThat(StreamExcelReader.columnIndex("C7")).isEqualTo(2);
        assertThat(StreamExcelReader.columnIndex("AA10")).isEqualTo(26);
    }

    private static byte[] workbook() throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A one-cell first sheet named Mark beside the DATA sheet.
            wb.createSheet("Mark").createRow(0).createCell(0).setCellValue("DECISION_TABLE");
            Sheet data = wb.createSheet("DATA");
            Row header = data.createRow(0);
            header.createCell(0).setCellValue("code");
            header.createCell(1).setCellValue("value");
            header.createCell(2).setCellValue("flag");
            Row r1 = data.createRow(1);
            r1.createCell(0).setCellValue("a");
            r1.createCell(1).setCellValue(12.5);
            r1.createCell(2).setCellValue(true);
            Row r2 = data.createRow(2);
            r2.createCell(0).setCellValue("b");
            r2.createCell(2).setCellValue(false);
            // Row 3 has a cell with no value, row 4 is never created, and row 5 has a value only
            // in its second column.
            data.createRow(3).createCell(1);
            data.createRow(5).createCell(1).setCellValue("x y");
            wb.write(out);
            return out.toByteArray();
        }
    }

    private static XSSFReader open(byte[] bytes) throws Exception {
        return new XSSFReader(OPCPackage.open(new ByteArrayInputStream(bytes)));
    }
}
