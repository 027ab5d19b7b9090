/*
 * Turns snapshot import outcomes into import-history records and reads them back.
 * convertFromImportResult fills the ImportHistory header from the current security user, the
 * clock, the auto-commit flag, a file name and the import status. convert serializes each
 * per-element job result to JSON as an ImportHistoryElement, and convertFromHistoryToJobResults
 * deserializes those elements into typed job results chosen by element type. One ObjectMapper
 * built in the constructor serves both directions.
 */
package io.oblevik.core.mp.service.converter.history;

import io.oblevik.core.SecurityHelper;
import io.oblevik.core.domain.history.ImportHistory;
import io.oblevik.core.domain.history.ImportHistoryElement;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;
import io.oblevik.core.snapshot.job.imp.domain.DomainJobResult;
import io.oblevik.core.snapshot.job.imp.result.FlowJobResult;
import io.oblevik.core.snapshot.job.imp.result.FunctionJobResult;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;
import io.oblevik.core.snapshot.job.imp.result.ParameterJobResult;
import io.oblevik.core.snapshot.job.imp.result.ProfileJobResult;
import io.oblevik.core.snapshot.job.imp.result.TagJobResult;
import io.oblevik.core.snapshot.job.imp.test.TestJobResult;
import io.oblevik.core.snapshot.job.imp.testpackage.TestPackageJobResult;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Slf4j
public class SnapshotImportResultConverter {


    /**
     * Default-configured mapper used both to write and to read history JSON, so stored elements
     * are read back with the same settings they were written with.
     */
    private final ObjectMapper objectMapper;

    public SnapshotImportResultConverter() {
        this.objectMapper = new ObjectMapper();
    }


    /**
     * History elements are not attached here; convert(importResult) produces them separately.
     */
    public ImportHistory convertFromImportResult(SnapshotImportResult importResult, boolean isAutoCommitEnabled, String path, String message) {
        ImportHistory importHistory = new ImportHistory();

        importHistory.setUsername(getUsernameFromSecurity());
        // The import date is taken from the system clock when this method runs.
        importHistory.setImportDate(LocalDateTime.now());
        importHistory.setAutoCommit(isAutoCommitEnabled);
        // A null path is stored as " - "; otherwise only the last path segment is kept, e.g.
        // "/data/snap.zip" becomes "snap.zip" where the separator is "/".
        importHistory.setFileName(path == null ? " - " : retrieveSnapshotFileName(path));
        importHistory.setStatus(importResult.getImportStatus());

        return importHistory;
    }

    private String getUsernameFromSecurity() {
        // Reads the name from the current authentication; a null name is replaced by " - " below.
        String username = SecurityHelper.getSecurityContext().getAuthentication().getName();

        return username == null ? " - " : username;
    }

    private String retrieveSnapshotFileName(String fullPath) {
        // Splits on the platform separator. If the separator is absent, or the path ends with it,
        // substringAfterLast yields an empty string and the full path is returned: "dir/" gives
        // "dir/".
        String fileName = StringUtils.substringAfterLast(fullPath, File.separator);
        return StringUtils.isEmpty(fileName) ? fullPath : fileName;
    }

    public List<ImportJobResult<? extends ImportResult>> convertFromHistoryToJobResults(ImportHistory importHistory) {
        List<ImportJobResult<? extends ImportResult>> importJobResults = new ArrayList<>();
        // A null or empty element list produces a warning and an empty list, never null.
        if (importHistory.getHistoryElements() == null || importHistory.getHistoryElements().isEmpty()) {
            log.warn("ImportHistory with id {} has no history elements", importHistory.getId());

            return importJobResults;
        }
        // An element whose JSON cannot be read is logged and skipped; the remaining elements are
        // still read.
        // Element types not listed below are skipped without a result.
        for (ImportHistoryElement element : importHistory.getHistoryElements()) {
            try {
                // The element type stored with each JSON chooses the job-result class used to
                // deserialize it.
                if (element.getType() == SnapshotElement.DOMAIN) {
                    importJobResults.add(objectMapper.readValue(element.getJson(), DomainJobResult.class));
                } else if (element.getType() == SnapshotElement.TAG) {
                    importJobResults.add(objectMapper.readValue(element.getJson(), TagJobResult.class));
                } else if (element.getType() == SnapshotElement.PROFILE) {
                    importJobResults.add(objectMapper.readValue(element.getJson(), ProfileJobResult.class));
                } else if (element.getType() == SnapshotElement.PARAM) {
                    importJobResults.add(objectMapper.readValue(element.getJson(), ParameterJobResult.class));
                } else if (element.getType() == SnapshotElement.FUNCTION) {
                    importJobResults.add(objectMapper.readValue(element.getJson(), FunctionJobResult.class));
                } else if (element.getType() == SnapshotElement.FLOW) {
                    importJobResults.add(objectMapper.readValue(element.getJson(), FlowJobResult.class));
                } else if (element.getType() == SnapshotElement.TEST) {
                    importJobResults.add(objectMapper.readValue(element.getJson(), TestJobResult.class));
                } else if (element.getType() == SnapshotElement.TEST_PACKAGE) {
                    importJobResults.add(objectMapper.readValue(element.getJson(), TestPackageJobResult.class));
                }
            } catch (JacksonException e) {
                log.error("Error while processing JSON to JobResults", e);
            }
        }

        return importJobResults;
    }

    /**
     * Each map key becomes the element type of its history element.
     */
    public List<ImportHistoryElement> convert(SnapshotImportResult importResult) {
        List<ImportHistoryElement> elements = new ArrayList<>();

        // One history element per entry of the job-result map, in the map's iteration order;
        // entries that could not be serialized are logged and not stored.
        importResult.getJobResults().forEach((key, value) -> {
            ImportHistoryElement historyElement = convert(key, value);
            // A null json means serialization failed in the private convert below.
            if (historyElement.getJson() != null) {
                elements.add(historyElement);
            }
        });

        return elements;
    }

    /**
     * The parameter is a raw ImportJobResult, so a job result of any kind is accepted and written
     * with the shared mapper.
     */
    private ImportHistoryElement convert(SnapshotElement element, ImportJobResult importJobResult) {
        ImportHistoryElement historyElement = new ImportHistoryElement();

        // If serialization fails, the error is logged and the element is returned with neither json nor type set.
        try {
            String json = objectMapper.writeValueAsString(importJobResult);
            historyElement.setJson(json);
            // The type is set only after serialization succeeds, so every element with a type also
            // has its JSON.
            historyElement.setType(element);
        } catch (JacksonException e) {
            log.error("Error while processing JobResult {} to JSON", element, e);
        }

        return historyElement;
    }


}
