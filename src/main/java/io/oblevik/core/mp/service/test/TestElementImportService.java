/*
 * Declares the steps for importing test elements from spreadsheet streams: locating a sheet by
 * name, counting its data rows, and feeding data rows and configuration rows to a
 * TestElementReadingHandler.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.runtime.exception.ImportException;

import java.io.InputStream;

public interface TestElementImportService {

    String validateExcelBySheetName(InputStream workbookStream, String sheetName) throws ImportException;

    int countDataRows(InputStream dataSheetStream);

    /**
     * The shared strings stream goes with the sheet stream, and total and profileCode are passed
     * on with every row that is read.
     */
    void readData(InputStream dataSheetStream, InputStream sharedStringsTable,
                  TestElementReadingHandler testElementReadingHandler, int total, String profileCode);

    void readConfig(InputStream dataSheetStream, InputStream sharedStringsTable,
                    TestElementReadingHandler testElementReadingHandler);


}
