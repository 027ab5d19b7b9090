package io.oblevik.core.imports.exception;

/**
 * A spreadsheet cell has a type the entry reader cannot turn into text. Deliberately unrelated to
 * the runtime ImportException: importers catch both in one multi-catch.
 */
public class UnsupportedExcelCellTypeException extends RuntimeException {

    public UnsupportedExcelCellTypeException(String message) {
        super(message);
    }
}
