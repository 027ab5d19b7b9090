/*
 * Builder-made criteria for thread state snapshot queries: a time window and an instance id.
 */
package io.oblevik.core.diagnostic.dao;

import java.time.LocalDateTime;

import lombok.Builder;

@Builder
public record FindDiagnosticThreadStateSnapshotByFilter(
        LocalDateTime timestampFrom,
        LocalDateTime timestampTo,
        String instanceId
) {
}
