/*
 * Spring service that fulfils the zip importer contract by delegation. Master existence checks go
 * to MasterExistenceChecker, and each answer is logged at debug level. Parameter imports are
 * forwarded unchanged to ParameterExcelImportFacade. The service holds no state of its own.
 */
package io.oblevik.core.imports.parameter.excel;

import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.service.parameter.alias.MasterExistenceChecker;
import io.oblevik.core.service.IntegerProgressListener;

import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/** Service used only when importing zip file with multiple files. */
@Slf4j
@Service
@RequiredArgsConstructor
public class ExcelZipFileParameterServiceImpl implements ExcelZipFileParameterService {

  private final ParameterExcelImportFacade excelImportFacade;
  private final MasterExistenceChecker masterExistenceChecker;

  @Override
  public boolean existsMaster(@NotNull String masterName, RegionVersionDto regionVersion) {
    // The region version is passed through as given, so the same master name can exist in one
    // region version and be missing in another.
    boolean exists = masterExistenceChecker.existsMaster(masterName, regionVersion);

    // This debug line records each answer that decides whether the importer defers a slave.
    log.debug("master param:{} in region version:{} exists? {}", masterName, regionVersion, exists);

    return exists;
  }

  @Override
  public ParameterImportResult importParameter(
      @NotNull ParameterDto parameter,
      @NotNull ParameterExcelData data,
      IntegerProgressListener detailProgressListener,
      @NotNull String currentProfileCode) {
    // There is no extra handling, so the facade's result or exception reaches the importer
    // directly.
    return excelImportFacade.importParameter(
        parameter, data, detailProgressListener, currentProfileCode);
  }
}
