/*
 * Entry point for snapshot export and import; both operations return a CompletableFuture that
 * completes with the result.
 */
package io.oblevik.core.snapshot;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.snapshot.configuration.exp.SnapshotConfiguration;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;
import io.oblevik.core.snapshot.export.SnapshotExportResult;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;

import jakarta.validation.constraints.NotNull;

import java.util.concurrent.CompletableFuture;

import org.springframework.security.core.context.SecurityContext;

public interface SnapshotFacade {

    CompletableFuture<SnapshotExportResult> exportSnapshot(@NotNull SnapshotConfiguration snapshotConfiguration,
                                                           @NotNull SecurityContext securityContext,
                                                           @NotNull String userName,
                                                           JobStopper jobStopper);

    CompletableFuture<SnapshotImportResult> importSnapshot(@NotNull ImportConfiguration importConfiguration,
                                                           @NotNull SecurityContext securityContext,
                                                           @NotNull String filePath,
                                                           @NotNull String userName);
}
