/*
 * Adds a Mark sheet that holds the given mark type's name in its first cell.
 */
package io.oblevik.core.exports;

import org.apache.poi.ss.usermodel.Workbook;

public class CoreSheetMark {

	private static final String SHEET_NAME = "Mark";

	public static void create(Workbook workbook, CoreSheetMarkType markType) {
		// Sheet names are unique in a workbook, so create fails if a Mark sheet already exists.
		workbook.createSheet(SHEET_NAME).createRow(ROW_NUMBER).createCell(COLUMN_NUMBER)
				.setCellValue(markType.toString());
	}

	private static final Integer ROW_NUMBER = 0;
	private static final Integer COLUMN_NUMBER = 0;
}
