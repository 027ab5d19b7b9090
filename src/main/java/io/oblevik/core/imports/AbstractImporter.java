package io.oblevik.core.imports;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base of the importers of uploaded files: keeps the ImportStatus of the run and hands it
 * to the ImportResultHandler once the run is over.
 */
public abstract class AbstractImporter {

    /**
     * When the uploaded files are checked with isIncorrectFileFormat.
     */
    public enum ValidationLevel {
        /**
         * Every file is checked before any is imported; one rejected file stops the whole import.
         */
        GLOBAL
    }

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected final String uploadedFilename;
    protected ImportStatus importStatus = new ImportStatus();
    private final ImportResultHandler handler;

    protected AbstractImporter(String uploadedFilename, ImportResultHandler handler) {
        this.uploadedFilename = uploadedFilename;
        this.handler = handler;
    }

    public ImportStatus getImportStatus() {
        return importStatus;
    }

    /**
     * Marks the run finished and passes its status to the handler (if one was given).
     */
    public void handleResult() {
        importStatus.setFinished(true);
        if (handler != null) {
            handler.handleResult(importStatus);
        }
    }

    /**
     * Returns true when the file must be rejected, after recording why in importStatus. May close
     * the stream.
     */
    protected abstract boolean isIncorrectFileFormat(InputStream stream, String filename);

    /**
     * Called when the import of a file (or of an item of it) starts.
     */
    protected abstract void updateImportStatus(String fileName, int totalCount);

    /**
     * Called before the activeFile-th of howManyEntries files is checked.
     */
    protected abstract void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename);
}
