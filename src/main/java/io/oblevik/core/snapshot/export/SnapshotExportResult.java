package io.oblevik.core.snapshot.export;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import java.nio.file.Path;

/**
 * Outcome of a snapshot export: the message for the user and, on success, the archive.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SnapshotExportResult {

    boolean successful;
    String message;
    Path snapshotZipPath;

    public static SnapshotExportResult failedExport(String message) {
        return new SnapshotExportResult(false, message, null);
    }

    public static SnapshotExportResult successfulExport(String message, Path snapshotZipPath) {
        return new SnapshotExportResult(true, message, snapshotZipPath);
    }
}
