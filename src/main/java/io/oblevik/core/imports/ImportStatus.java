/*
 * Aggregates the progress and per-file outcomes of an import run. Each FileImportStatus added
 * updates the succeeded and skipped tallies. Names of ERROR entries go into filesWithErrors, which
 * drives isSomethingWrong, fileIsValid and getErrorsCount. A row cursor restarts at startRow
 * whenever a file status is added or the start row is set, so incrementCurrentFileRow counts rows
 * within the current file. Separate counters track how many items are planned, how many have been
 * executed and how many passed validation.
 */
package io.oblevik.core.imports;

import io.oblevik.runtime.exception.ImportException;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
public class ImportStatus {
    private List<String> warnings = new ArrayList<>();
    @Setter
    private ImportException exception;
    @Setter
    private boolean finished = false;

    private List<FileImportStatus> filesStatus = new ArrayList<>();

    /**
     * Counted from isSucceed regardless of status, so skipped and warning entries built by the
     * factories also count here.
     */
    private int succeededCount;
    private int skippedCount;

    /**
     * Names of entries with ERROR status, already reduced to bare file names; duplicates are kept,
     * and Lombok generates no getter for this field.
     */
    @Getter(AccessLevel.NONE)
    private List<String> filesWithErrors = new ArrayList<>();
    @Setter
    private int withPositiveValidation;
    @Setter
    private boolean interrupted;
    @Setter
    private int howManyToExecute;
    private int howManyExecuted;
    private int startRow;
    private int currentFileRow;

    public boolean isSomethingWrong() {
        return !filesWithErrors.isEmpty();
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public void addFileStatus(FileImportStatus fileStatus) {
        filesStatus.add(fileStatus);
        if (fileStatus.isSucceed()) {
            succeededCount++;
        }

        if (fileStatus.getStatus() == FileImportStatus.Status.SKIP) {
            skippedCount++;
        }

        if (fileStatus.getStatus() == FileImportStatus.Status.ERROR) {
            // The succeed and status checks are independent, so an ERROR entry with succeed true
            // is both counted as succeeded and listed as an error.
            filesWithErrors.add(fileStatus.getFilename());
        }

        resetCurrentFileRow();
    }

    void setStartRow(int startRow) {
        this.startRow = startRow;
        resetCurrentFileRow();
    }

    int incrementCurrentFileRow() {
        // Post-increment returns the current row and then advances it, so after setStartRow(2) the
        // calls give 2, 3, 4 until the next reset.
        return currentFileRow++;
    }

    private void resetCurrentFileRow() {
        currentFileRow = startRow;
    }

    public int getTotalCount() {
        return filesStatus.size();
    }

    public void addPositiveValidation() {
        withPositiveValidation++;
    }

    boolean isSomethingCorrect() {
        return withPositiveValidation > 0;
    }


    public void addAll(Iterable<FileImportStatus> statuses) {
        for (FileImportStatus s : statuses) {
            addFileStatus(s);
        }
    }

    /**
     * Concatenates the faultInfo of every ERROR entry whose stored bare name equals the argument,
     * with no separator. A null faultInfo appends the text "null", and a blank name gives an empty
     * string.
     */
    public String getErrors(String filename) {
        if (StringUtils.isBlank(filename)) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (FileImportStatus fileImportStatus : filesStatus) {
            if (filename.equals(fileImportStatus.getFilename()) && fileImportStatus.status == FileImportStatus.Status.ERROR) {
                result.append(fileImportStatus.getFaultInfo());
            }
        }
        return result.toString();
    }

    public void incrementHowManyExecuted() {
        howManyExecuted++;
    }

    public void resetHowManyToExecute() {
        howManyToExecute = 0;
    }

    public void resetHowManyExecuted() {
        howManyExecuted = 0;
    }

    public void clearWarnings() {
        warnings.clear();
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    public boolean fileIsValid(String filename) {
        return !filesWithErrors.contains(filename);
    }

    public int getErrorsCount() {
        return filesWithErrors.size();
    }

    public void clearErrors() {
        // Drops the entries whose succeed is false, which includes failed imports and entries
        // built by the Throwable constructor. The succeeded, skipped and validation counters keep
        // their values.
        filesStatus.removeIf(file -> !file.isSucceed());
        filesWithErrors.clear();
    }

    /**
     * One file's result. Phase and status are fixed at construction, while code and faultInfo can
     * be set later through the fluent with-methods. Lombok's generated equality covers all fields.
     */
    @Getter
    @EqualsAndHashCode
    public static class FileImportStatus {
        private String filename;
        private String code;
        private boolean succeed;
        private Throwable faultCause;
        private String faultInfo;

        private final Phase phase;
        private final Status status;

        /**
         * import file where state is known
         */
        public FileImportStatus(boolean succeed) {
            this.succeed = succeed;
            this.phase = Phase.IMPORT;
            this.status = Status.INFO;
        }

        private FileImportStatus(String filename, String code, boolean succeed, Phase phase) {
            this.filename = getOnlyFileName(filename);
            this.code = code;
            this.succeed = succeed;
            this.phase = phase;
            this.status = Status.INFO;
        }

        private FileImportStatus(String filename, String code, String faultInfo, Phase phase) {
            this.filename = getOnlyFileName(filename);
            this.code = code;
            this.faultInfo = faultInfo;
            this.succeed = false;
            this.phase = phase;
            this.status = Status.ERROR;
        }

        public FileImportStatus(String filename, String faultInfo, boolean succeed, Phase phase, Status status) {
            this.filename = getOnlyFileName(filename);
            this.faultInfo = faultInfo;
            this.succeed = succeed;
            this.phase = phase;
            this.status = status;
        }

        /**
         * succeed is left at its default false for entries built this way.
         */
        public FileImportStatus(String filename, Throwable faultCause, String faultInfo, Phase phase, Status status) {
            this.filename = getOnlyFileName(filename);
            this.faultCause = faultCause;
            this.faultInfo = faultInfo;
            this.phase = phase;
            this.status = status;
        }

        /**
         * Skipped entries carry succeed true, so adding one raises both succeededCount and
         * skippedCount.
         */
        public static FileImportStatus createSkipped(String filename, String code, String message) {
            return new FileImportStatus(filename, message, true, Phase.IMPORT, Status.SKIP).withCode(code);
        }

        public static FileImportStatus createDoneImport(String filename, String code) {
            return new FileImportStatus(filename, code, true, Phase.IMPORT);
        }

        public static FileImportStatus createWarningImport(String filename, String code, String message) {
            return new FileImportStatus(filename, message, true, Phase.IMPORT, Status.WARNING).withCode(code);
        }

        /**
         * Resolves to the private constructor taking a String third argument, which fixes status
         * ERROR and succeed false and stores the message as faultInfo.
         */
        public static FileImportStatus createFailedImport(String filename, String code, String message) {
            return new FileImportStatus(filename, code, message, Phase.IMPORT);
        }

        public FileImportStatus withFaultInfo(String faultInfo) {
            this.faultInfo = faultInfo;
            return this;
        }

        public FileImportStatus withCode(String code) {
            this.code = code;
            return this;
        }

        /**
         * Keeps only the last path segment, so "dir/a.xlsx" becomes "a.xlsx"; null or blank names
         * are stored as given.
         */
        private String getOnlyFileName(String filename) {
            return StringUtils.isNotBlank(filename) ? FilenameUtils.getName(filename) : filename;
        }

        public enum Phase {
            VALIDATION, IMPORT
        }

        public enum Status {
            INFO, SKIP, WARNING, ERROR
        }
    }

}
