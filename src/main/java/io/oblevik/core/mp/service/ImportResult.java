/*
 * Holds an import outcome, a DONE, SKIP or ERROR status, where only the error factory attaches
 * info text.
 */
package io.oblevik.core.mp.service;

import lombok.Getter;

public class ImportResult {
    private final ImportStatus status;
    @Getter
    private final String info;

    /**
     * DONE and SKIP are shared instances whose info is null.
     */
    public static final ImportResult DONE = new ImportResult(ImportStatus.DONE, null);
    public static final ImportResult SKIP = new ImportResult(ImportStatus.SKIP, null);

    public static ImportResult error(String info){
        return new ImportResult(ImportStatus.ERROR, info);
    }

    private ImportResult(ImportStatus status, String info) {
        this.status = status;
        this.info = info;
    }

    public enum ImportStatus {DONE, SKIP, ERROR};

    public ImportStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Error info is left out, so an error prints only as ERROR.
        return status.name();
    }
}
