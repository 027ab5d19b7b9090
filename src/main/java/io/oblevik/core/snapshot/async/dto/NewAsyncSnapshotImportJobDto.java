/*
 * Fields a caller supplies when queuing a new import job.
 */
package io.oblevik.core.snapshot.async.dto;

public record NewAsyncSnapshotImportJobDto(
        String ownerUsername,
        String fileName,
        long fileSize,
        String profileCode,
        String importOptions) {
}
