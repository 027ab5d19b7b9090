/*
 * Immutable holder of a POI XSSFReader, shared strings, and config and data sheet ids for one
 * workbook.
 */
package io.oblevik.core.imports.parameter.excel;

import lombok.Value;

import org.apache.poi.xssf.eventusermodel.XSSFReader;

@Value
public class ParameterExcelData {

  String configSheetId;
  String dataSheetId;
  String[] sharedStrings;
  XSSFReader reader;
}
