/*
 * Collects the outcome of importing parameter entry rows: a total row count, a counter of imported
 * entries, per-row error lists, an overall status and an optional message. Callers record each
 * success with addPositiveImportResult or set the count directly, and record failures with
 * addError. Any recorded error downgrades the status to WARNING. The per-row errors then feed
 * getSkippedRowsCount and getErrorMessages, which flattens the message and all row errors into one
 * text.
 */
package io.oblevik.core.imports.parameter;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Contains the result of the import of the parameter entries
 *
 */
public class ParameterEntryImportResult {

    @Getter
    @Setter
    private GeneralImportStatus status;
    @Getter
    private int totalEntries;
    @Getter
    private int entriesImported;
    /**
     * Keyed by row number; a row appears here only after at least one addError call for it, so its
     * presence marks the row as skipped.
     */
    private Map<Integer, Collection<ImportError>> rowToErrorsMapping = new HashMap<>();
    @Getter
    private String message;

    /**
     * With zero rows the result starts as WARNING with a localized no-data message; with any other
     * count it starts as OK with no message.
     */
    public ParameterEntryImportResult(int totalEntries) {

        this.totalEntries = totalEntries;
        if (totalEntries == 0) {
            this.status = GeneralImportStatus.WARNING;
            this.message = Messages.message("parametrization.parameters.import.warn.noDataRows");
        } else {
            status = GeneralImportStatus.OK;
        }
    }

    /**
     * Both status-only constructors leave totalEntries and entriesImported at zero.
     */
    public ParameterEntryImportResult(GeneralImportStatus status) {

        this(status, null);
    }

    public ParameterEntryImportResult(GeneralImportStatus status, String message) {

        this.status = status;
        this.message = message;
    }

    public void setEntriesImported(int entriesImported) {

        this.entriesImported = entriesImported;
    }

    public void addPositiveImportResult() {

        entriesImported++;
    }

    /**
     * Creates the row's list on first use and then appends to it; every call sets WARNING,
     * replacing whatever status was set before, including ERROR.
     */
    public void addError(int row, String message) {
        if (!rowToErrorsMapping.containsKey(row)) {
            rowToErrorsMapping.put(row, new ArrayList<>());
        }

        Collection<ImportError> importErrors = rowToErrorsMapping.get(row);
        importErrors.add(new ImportError(row, message));
        status = GeneralImportStatus.WARNING;
    }

    public boolean containsErrors(int row) {

        return rowToErrorsMapping.containsKey(row);
    }

    /**
     * Counts distinct rows with errors, not errors: three errors on row 5 and one on row 9 give 2.
     */
    public int getSkippedRowsCount() {

        return rowToErrorsMapping.size();
    }

    /**
     * Returns null for a row with no recorded errors.
     */
    public Collection<ImportError> getErrors(int row) {

        return rowToErrorsMapping.get(row);
    }

    /**
     * The message, if any, comes first, then every error of every row, each followed by the
     * separator; rows come in HashMap iteration order, not sorted by row number.
     */
    public String getErrorMessages(String newLineSeparator) {

        StringBuilder sb = new StringBuilder();
        if (message != null) {
            sb.append(message).append(newLineSeparator);
        }
        for (Map.Entry<Integer, Collection<ImportError>> entry : rowToErrorsMapping.entrySet()) {
            sb.append(concatenateRowErrorMessages(entry.getValue(), newLineSeparator));
        }
        return sb.toString();
    }

    private String concatenateRowErrorMessages(Collection<ImportError> errors, String newLineSeparator) {

        StringBuilder sb = new StringBuilder();
        for (ImportError error : errors) {
            sb.append(error.getMessage()).append(newLineSeparator);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object object) {

        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;

        ParameterEntryImportResult that = (ParameterEntryImportResult) object;

        if (totalEntries != that.totalEntries)
            return false;
        if (entriesImported != that.entriesImported)
            return false;
        if (status != that.status)
            return false;
        if (rowToErrorsMapping != null ? !rowToErrorsMapping.equals(that.rowToErrorsMapping)
                : that.rowToErrorsMapping != null)
            return false;
        return message != null ? message.equals(that.message) : that.message == null;
    }

    /**
     * Combines the same five fields as equals with the usual factor 31, so equal results produce
     * equal hashes.
     */
    @Override
    public int hashCode() {

        int result = status.hashCode();
        result = 31 * result + totalEntries;
        result = 31 * result + entriesImported;
        result = 31 * result + (rowToErrorsMapping != null ? rowToErrorsMapping.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {

        return "ParameterEntryImportResult{status=" + status + ", totalEntries=" + totalEntries + ", entriesImported="
                + entriesImported + ", rowToErrorsMapping=" + rowToErrorsMapping + ", message='" + message + "'}";
    }

    /**
     * Pairs one error message with the row it belongs to.
     */
    static class ImportError {
        private final int row;
        @Getter
        private final String message;

        public int getRow() {

            return row;
        }

        public ImportError(int row, String message) {

            this.row = row;
            this.message = message;
        }
    }
}
