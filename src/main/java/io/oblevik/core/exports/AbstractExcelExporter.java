/*
 * Base for spreadsheet exporters. It owns a streaming workbook, two shared cell styles, and
 * helpers that write styled header and data cells after passing the text to
 * CellValuePrefixValidator. Subclasses create sheets, size their columns and fill rows. finish
 * then writes the workbook to outputStream, which must be set first, closes the stream and drops
 * both references.
 */
package io.oblevik.core.exports;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExcelExporter {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    private static final XSSFColor headerColor = new XSSFColor(new byte[]{(byte) 0x16, (byte) 0x0D, (byte) 0x99});
    private static final XSSFColor dataColor = new XSSFColor(new byte[]{(byte) 0xB4, (byte) 0xC8, (byte) 0xE6});
    /**
     * Column width in characters. initColumnsWidth multiplies it by 256 because POI measures
     * widths in 1/256 of a character, which gives 10240 units.
     */
    protected static final int COLUMN_CHARACTERS_NUMBER = 40;

    protected XSSFCellStyle headerStyle;
    protected XSSFCellStyle dataStyle;
    protected SXSSFWorkbook workBook;
    protected OutputStream outputStream;

    /**
     * Set by setCancelled and read by isCancelled; nothing in this class clears it.
     */
    private boolean cancelled = false;

    public AbstractExcelExporter() {
        this.initWorkBook();
    }

    /**
     * Cell styles belong to the workbook that created them, so both styles are rebuilt each time a
     * new workbook is made.
     */
    public void initWorkBook() {
        this.workBook = new SXSSFWorkbook(-1); //-1 keeps all rows in memory, no automatic flushing
        this.initHeaderStyle();
        this.initDataStyle();
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled() {
        this.cancelled = true;
    }

    private void initHeaderStyle() {

        // Starts from the common base style, then adds a bold font and replaces the fill with the
        // header colour.
        this.headerStyle = this.initStyle();

        XSSFColor fontColor = new XSSFColor(new byte[]{(byte) 0xFE, (byte) 0xFF, (byte) 0xFF});
        XSSFFont font = (XSSFFont) this.workBook.createFont();
        font.setBold(true);
        font.setColor(fontColor);
        headerStyle.setFont(font);
        headerStyle.setFillForegroundColor(headerColor);
    }

    private void initDataStyle() {
        this.dataStyle = this.initStyle();
        this.dataStyle.setFillForegroundColor(dataColor);
    }

    protected void initColumnsWidth(int howManyColumn, Sheet sheet) {
        for (int colnum = 0; colnum < howManyColumn; colnum++) {
            sheet.setColumnWidth(colnum, 256 * COLUMN_CHARACTERS_NUMBER);
        }
    }

    protected void createHeaderCell(int i, String headerName, Row header) {
        // Validation runs before the cell exists, so a rejected value throws and leaves no cell in
        // the row.
        CellValuePrefixValidator.validate(headerName);

        Cell cell = header.createCell(i);
        cell.setCellValue(headerName);
        cell.setCellStyle(this.headerStyle);
    }

    protected void createDataCell(int i, String value, Row row) {
        CellValuePrefixValidator.validate(value);
        Cell cell = row.createCell(i);
        cell.setCellValue(value);
        cell.setCellStyle(this.dataStyle);
    }

    private XSSFCellStyle initStyle() {
        XSSFCellStyle cellStyle = (XSSFCellStyle) this.workBook.createCellStyle();
        cellStyle.setFillForegroundColor(dataColor);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setWrapText(true);
        return cellStyle;
    }

    /**
     * Writes the workbook to the output stream, then closes the stream and disposes the workbook.
     */
    public void finish() {
        try {
            // A write failure is logged and rethrown unchecked; the stream is still closed and the
            // workbook disposed.
            this.workBook.write(this.outputStream);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new UncheckedIOException(e);
        } finally {
            // An IOException from closing is only logged, so it does not replace an exception
            // raised by the write.
            try {
                this.outputStream.close();
                this.workBook.dispose();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        // With both fields cleared, initWorkBook and a new stream are needed before this exporter
        // writes again.
        this.workBook = null;
        this.outputStream = null;
    }
}
