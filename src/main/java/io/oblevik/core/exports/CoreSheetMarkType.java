/*
 * Values that CoreSheetMark writes into a workbook's Mark sheet.
 */
package io.oblevik.core.exports;

public enum CoreSheetMarkType {
    DECISION_TABLE,
    FUNCTION
}
