/*
 * Records the outcome of importing or removing one parameter, keyed by code, profile, region and
 * version from a ParameterIdentifier. After the parameter itself, withEntriesImportResult attaches
 * the outcome of its entry rows and can lower the status and extend the message.
 * resolveImportResult then maps the final status onto a per-file status in a shared ImportStatus.
 * Path and entries result can change after construction; the identifying fields cannot.
 */
package io.oblevik.core.imports.parameter;

import io.oblevik.core.domain.history.jackson.ParameterImportResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.mp.api.dto.parameter.ParameterIdentifier;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Outcome of importing or removing one parameter; the row-level outcome of its entries is kept
 * beside it. The history JSON carries importStatus, parameterCode, profileCode, regionCode,
 * version, message, path and action.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(using = ParameterImportResultDeserializer.class)
public class ParameterImportResult extends ImportResult {

    private final String parameterCode;
    private final String profileCode;
    private final String regionCode;
    private final String version;
    /**
     * Unlike the other identifying fields, the path has a setter and can be filled in later.
     */
    @Setter
    private String path;
    private final ImportAction action;
    /**
     * The row-level outcome is kept out of the history JSON; only the status and message it
     * produced are written.
     */
    @JsonIgnore
    private ParameterEntryImportResult entriesImportResult;

    /**
     * The shorter constructors fill a missing message and path with null and default the action to
     * IMPORT.
     */
    public ParameterImportResult(GeneralImportStatus importStatus, ParameterIdentifier identifier) {
        this(importStatus, identifier, null);
    }

    public ParameterImportResult(GeneralImportStatus importStatus, ParameterIdentifier identifier, String message) {
        this(importStatus, identifier, message, null);
    }

    public ParameterImportResult(GeneralImportStatus importStatus, ParameterIdentifier identifier, String message, String path) {
        this(importStatus, identifier, message, path, ImportAction.IMPORT);
    }

    public ParameterImportResult(GeneralImportStatus importStatus, ParameterIdentifier identifier, String message, String path,
                                 ImportAction action) {
        super(importStatus);
        // The identifier must not be null; its parts are copied into separate fields.
        this.parameterCode = identifier.getParameterCode();
        this.profileCode = identifier.getProfileCode();
        this.regionCode = identifier.getRegionCode();
        this.version = identifier.getVersion();
        this.path = path;
        this.action = action;
        setMessage(message);
    }

    /**
     * Rows rejected while importing the entries turn an OK result into WARNING, and entries that
     * could not be imported at all into ERROR; their messages are added to this result's.
     */
    public ParameterImportResult withEntriesImportResult(ParameterEntryImportResult entriesImportResult) {
        this.entriesImportResult = entriesImportResult;
        // A null entries result, or one with a null or OK status, is stored but leaves this status
        // and message as they are.
        if (entriesImportResult != null && entriesImportResult.getStatus() != null
                && entriesImportResult.getStatus() != GeneralImportStatus.OK) {
            // The entries status replaces the current status outright, even when the current one
            // is ERROR.
            setImportStatus(entriesImportResult.getStatus());
            // Stripping with null removes trailing whitespace, including the final line separator
            // that joining the row errors leaves behind.
            String entriesMessage = StringUtils.stripEnd(entriesImportResult.getErrorMessages(System.lineSeparator()), null);
            String currentMessage = getMessage();
            // Keeps whichever message is not empty. If both are present, they are joined on a new
            // line, e.g. "Saved" and "Row 3, ..." become "Saved" then "Row 3, ..." on the next
            // line.
            setMessage(StringUtils.isEmpty(currentMessage) ? entriesMessage
                    : StringUtils.isEmpty(entriesMessage) ? currentMessage
                    : currentMessage + System.lineSeparator() + entriesMessage);
        }
        return this;
    }

    /**
     * Records this result as the status of the file it was imported from.
     */
    public void resolveImportResult(ImportStatus importStatus, String filename) {
        // A result without a status is filed as a failed import.
        ImportStatus.FileImportStatus fileStatus = switch (this.importStatus == null ? GeneralImportStatus.ERROR : this.importStatus) {
            // OK and PUBLISHED are both reported as done, without the message.
            case OK, PUBLISHED -> ImportStatus.FileImportStatus.createDoneImport(filename, parameterCode);
            case SKIP -> ImportStatus.FileImportStatus.createSkipped(filename, parameterCode, getMessage());
            case WARNING -> ImportStatus.FileImportStatus.createWarningImport(filename, parameterCode, getMessage());
            case ERROR -> ImportStatus.FileImportStatus.createFailedImport(filename, parameterCode, getMessage());
        };
        // Each call adds a file status; calling twice records the parameter twice.
        importStatus.addFileStatus(fileStatus);
    }
}
