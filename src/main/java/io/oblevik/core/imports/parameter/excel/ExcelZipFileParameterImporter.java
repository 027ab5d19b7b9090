/*
 * Imports parameters from the entries of a zip in two passes over the same instance. scanForLinks
 * reads each entry and records parameters that carry a matrix owner code into linkMap, keyed by
 * that owner. importZipEntry then imports only owners, and right after each owner it imports the
 * links recorded for it. So every scan must finish before the imports begin. A slave whose master
 * does not exist yet waits in slaveCache until a parameter with that master's code is imported,
 * and finishZipImport reports any that are still waiting as failed.
 */
package io.oblevik.core.imports.parameter.excel;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

/** Excel importer (used only when importing zip file) */
@Slf4j
public class ExcelZipFileParameterImporter extends ParameterExcelImportTemplate {

  /**
   * Decides whether a slave must wait for its master, and performs each actual import.
   */
  private final ExcelZipFileParameterService zipFileParameterService;

  /**
   * Slaves whose master was missing, keyed by master name; entries are removed once that master is
   * imported, and whatever remains is reported by finishZipImport.
   */
  private final Multimap<String, ParameterDto> slaveCache;
  /**
   * Link parameters keyed by owner code; filled during the scan pass and only read, never cleared,
   * during import.
   */
  private final Multimap<String, ParameterDto> linkMap;

  public ExcelZipFileParameterImporter(
      ExcelZipFileParameterService zipFileParameterService,
      ParameterExcelDataExtractor dataExcelExtractor,
      ExcelImportProperties importProperties) {
    super(dataExcelExtractor, importProperties);
    this.zipFileParameterService = zipFileParameterService;

    // ArrayListMultimap keeps duplicates and insertion order per key, so several slaves or links
    // under one key are all kept and processed in the order they were found.
    this.slaveCache = ArrayListMultimap.create();
    this.linkMap = ArrayListMultimap.create();
  }

  /**
   * First pass: only records links, nothing is imported; the entry stream is closed by
   * try-with-resources even if parsing fails.
   */
  public void scanForLinks(
      ZipFile zipFile, ZipEntry zipEntry, String filename, String currentProfileCode)
      throws IOException {
    try (var inputStream = zipFile.getInputStream(zipEntry)) {
      importSingleFile(
          inputStream,
          filename,
          data -> {
            var excelParam =
                getParameterDefinition(
                    data.getReader(),
                    data.getSharedStrings(),
                    data.getConfigSheetId(),
                    currentProfileCode);

            // A parameter with owner code "A" is stored under "A"; owners, whose code is null, are
            // ignored here.
            if (isMarkedAsLink(excelParam)) {
              linkMap.put(excelParam.matrixOwnerCode(), excelParam.parameter());
            }
          });
    }
  }

  /**
   * Second pass: a file whose parameter is a link imports nothing here, because it is imported
   * together with its owner.
   */
  public void importZipEntry(
      ZipFile zipFile, ZipEntry zipEntry, String filename, String currentProfileCode)
      throws IOException {
    try (var inputStream = zipFile.getInputStream(zipEntry)) {
      importSingleFile(
          inputStream,
          filename,
          data -> {
            var excelParam =
                getParameterDefinition(
                    data.getReader(),
                    data.getSharedStrings(),
                    data.getConfigSheetId(),
                    currentProfileCode);

            importParameterAndLinks(excelParam, filename, data, currentProfileCode);
          });
    }
  }

  /**
   * Call after every entry has been imported; each still-cached slave gets a failed status under
   * the uploaded zip's name, and the cache itself is left as is.
   */
  public void finishZipImport(String uploadedFilename) {
    if (!slaveCache.isEmpty()) {
      slaveCache
          .entries()
          .forEach(
              entry ->
                  addMasterNotFoundFailedImportStatus(
                      uploadedFilename, entry.getValue().getCode(), entry.getValue().getMasterName()));
    }
  }

  private void addMasterNotFoundFailedImportStatus(
      String uploadedFilename, String aliasCode, String masterCode) {
    log.warn("trying to import alias:{}, corresponding master:{} not found", aliasCode, masterCode);

    importStatus.addFileStatus(
        ImportStatus.FileImportStatus.createFailedImport(
            uploadedFilename,
            aliasCode,
            Messages.message(
                "parametrization.parameters.import.error.alias.master.not.found", masterCode)));
  }

  /**
   * Links are imported with the owner's file name and sheet data, not their own file's; an owner
   * with no links gets an empty collection, so the loop is skipped.
   */
  private void importParameterAndLinks(
      ExcelParameterDto excelParam,
      String fileName,
      ParameterExcelData data,
      String currentProfileCode) {
    if (isMatrixOwner(excelParam)) {
      ParameterDto parameter = excelParam.parameter();
      importParameter(parameter, fileName, data, currentProfileCode);

      Collection<ParameterDto> links = linkMap.get(parameter.getCode());
      for (ParameterDto link : links) {
        log.info("importing link {} to the owner {}", link.getCode(), parameter.getCode());

        importParameter(link, fileName, data, currentProfileCode);
      }
    }
  }

  /**
   * Example: slave S with master "M" that does not exist yet is cached under "M"; when a parameter
   * with code "M" is later imported, S follows it. Masters are matched by code against the slaves'
   * master name.
   */
  private void importParameter(
      ParameterDto parameter,
      String filename,
      ParameterExcelData data,
      String currentProfileCode) {

    if (parameter.isSlave()
        && !zipFileParameterService.existsMaster(
            parameter.getMasterName(), parameter.getRegionVersion())) {

      log.debug("putting slave:{} in cache for later use", parameter.getCode());

      slaveCache.put(parameter.getMasterName(), parameter);
    } else {
      // The result is written into the shared import status before any cached slaves are imported,
      // so the master's status comes first.
      var importResult = importParameter(parameter, data, currentProfileCode);

      importResult.resolveImportResult(importStatus, filename);

      if (slaveCache.containsKey(parameter.getCode())) {
        importCorrespondingSlaves(parameter.getCode(), filename, data, currentProfileCode);
      }
    }
  }

  private void importCorrespondingSlaves(
      String masterCode, String filename, ParameterExcelData data, String currentProfileCode) {
    // Cached slaves are imported with the current master's file name and sheet data.
    slaveCache
        .get(masterCode)
        .forEach(slave -> importSlaveParameter(masterCode, filename, data, slave, currentProfileCode));

    log.debug("removing all slaves for master:{} from cache", masterCode);

    // Removal happens only after iteration, because changing the multimap while iterating its view
    // would break the loop; it also keeps finishZipImport from reporting these slaves.
    slaveCache.removeAll(masterCode);
  }

  private void importSlaveParameter(
      String masterCode,
      String filename,
      ParameterExcelData data,
      ParameterDto slave,
      String currentProfileCode) {
    log.debug("importing slave:{} for master:{}", slave.getCode(), masterCode);

    var slaveImportResult = importParameter(slave, data, currentProfileCode);

    slaveImportResult.resolveImportResult(importStatus, filename);
  }

  private ParameterImportResult importParameter(
      ParameterDto parameter, ParameterExcelData data, String currentProfileCode) {
    return zipFileParameterService.importParameter(
        parameter, data, detailProgressListener, currentProfileCode);
  }

  /**
   * Exact complement of isMarkedAsLink: a null owner code means the parameter is its own matrix
   * owner.
   */
  private boolean isMatrixOwner(ExcelParameterDto p) {
    return p.matrixOwnerCode() == null;
  }

  private boolean isMarkedAsLink(ExcelParameterDto p) {
    return p.matrixOwnerCode() != null;
  }
}
