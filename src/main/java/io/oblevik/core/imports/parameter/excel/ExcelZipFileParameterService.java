/*
 * Contract the zip importer relies on to check whether a master exists in a region version and to
 * import one parameter from parsed workbook data.
 */
package io.oblevik.core.imports.parameter.excel;

import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.service.IntegerProgressListener;

import jakarta.validation.constraints.NotNull;

/** Service used only when importing zip file with multiple files. */
public interface ExcelZipFileParameterService {

  /**
   * Returning false makes the importer cache the slave until its master is imported.
   */
  boolean existsMaster(@NotNull String masterName, RegionVersionDto regionVersionDto);

  ParameterImportResult importParameter(
      @NotNull ParameterDto parameter,
      @NotNull ParameterExcelData data,
      @NotNull IntegerProgressListener detailProgressListener,
      @NotNull String currentProfileCode);
}
