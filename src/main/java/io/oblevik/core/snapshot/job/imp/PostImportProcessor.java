/*
 * Callback run after an import with its configuration, result and profile code; it may throw
 * ExecutionException or InterruptedException, which callers must handle.
 */
package io.oblevik.core.snapshot.job.imp;

import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;

import jakarta.validation.constraints.NotNull;

import java.util.concurrent.ExecutionException;

@FunctionalInterface
public interface PostImportProcessor {

    void afterImport(@NotNull ImportConfiguration importConfiguration, @NotNull SnapshotImportResult importResult, @NotNull String profileCode) throws ExecutionException, InterruptedException;
}
