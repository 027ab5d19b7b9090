/*
 * Lombok-built record holding a from/to timestamp pair for runtime info queries.
 */
package io.oblevik.core.diagnostic.dao;

import java.time.LocalDateTime;

import lombok.Builder;

@Builder
public record FindDiagnosticRuntimeInfoByFilter(
    LocalDateTime timestampFrom,
    LocalDateTime timestampTo
) {
}
