/*
 * Carries one async snapshot import job as stored: owner, uploaded file, status, claiming instance
 * and its heartbeat, error text, import settings, and a nullable import history id.
 */
package io.oblevik.core.snapshot.async.dto;

import io.oblevik.core.snapshot.async.domain.AsyncSnapshotImportJobStatus;

import java.time.LocalDateTime;

public record AsyncSnapshotImportJobDto(
        int id,
        AsyncSnapshotImportJobStatus status,
        String ownerUsername,
        String fileName,
        long fileSize,
        String instanceId,
        LocalDateTime lastHeartbeat,
        String errorMessage,
        LocalDateTime createdAt,
        LocalDateTime updatedAt,
        String profileCode,
        String importOptions,
        Integer importHistoryId) {
}
