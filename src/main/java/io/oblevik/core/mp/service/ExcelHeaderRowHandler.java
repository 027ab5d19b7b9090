package io.oblevik.core.mp.service;

/**
 * A row handler that also wants the rows StreamExcelReader.processStream skips before the first
 * data row (the header), to learn what the columns hold.
 */
public interface ExcelHeaderRowHandler extends ExcelRowHandler {

    void onHeaderRow(String[] headerValues);
}
