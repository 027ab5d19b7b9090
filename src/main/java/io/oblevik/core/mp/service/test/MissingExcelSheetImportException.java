/*
 * Import error for a missing Excel sheet, with its text taken from a message key filled with the
 * sheet name.
 */
package io.oblevik.core.mp.service.test;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import io.oblevik.runtime.exception.ImportException;

public class MissingExcelSheetImportException extends ImportException {
    public MissingExcelSheetImportException(String sheetName) {
        super(message("test.runner.import.wrong.excel.format.error", sheetName));
    }
}
