/*
 * Lombok value holder that bundles the detail progress listener, import status and breakIfError
 * flag passed to importers.
 */
package io.oblevik.core.imports.parameter.excel;

import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.service.IntegerProgressListener;

import lombok.Value;

@Value
public class ExcelImportProperties {

  IntegerProgressListener detailProgressListener;
  ImportStatus importStatus;
  boolean breakIfError;
}
