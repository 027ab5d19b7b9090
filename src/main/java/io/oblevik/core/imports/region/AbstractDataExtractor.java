/*
 * Base for package classes that read data rows from an XSSF sheet on behalf of a
 * RegionExcelProcessor. One DataFormatter per extractor turns cells into strings through
 * ExcelUtils, and the first row of every sheet is treated as a header.
 */
package io.oblevik.core.imports.region;

import io.oblevik.core.imports.ExcelUtils;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.util.Iterator;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

abstract class AbstractDataExtractor {
	private final DataFormatter formatter;
	final RegionExcelProcessor processor;
	
	AbstractDataExtractor(RegionExcelProcessor processor) {
		this.processor = processor;
		formatter = new DataFormatter();
	}
	
	Iterator<Row> getDataIterator(XSSFSheet sheet) {
		Iterator<Row> iterator = sheet.iterator();
        // Drops the header row; on a sheet without rows this next() throws NoSuchElementException.
        iterator.next();
		return iterator;
	}

	String[] readNValuesFrom(int cellCount, Row row) {
		return ExcelUtils.extractAndFormatCellValues(cellCount, row, formatter);
	}
	
	RegionIdentifier getRegionIdentifier(String profileCode, String regionCode) {
		return new RegionIdentifier(profileCode, regionCode);
	}
}
