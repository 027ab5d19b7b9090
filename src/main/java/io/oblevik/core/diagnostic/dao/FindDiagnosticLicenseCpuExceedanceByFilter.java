/*
 * Lombok-built record holding a from/to timestamp pair for licence CPU exceedance queries.
 */
package io.oblevik.core.diagnostic.dao;

import java.time.LocalDateTime;

import lombok.Builder;

@Builder
public record FindDiagnosticLicenseCpuExceedanceByFilter(
    LocalDateTime timestampFrom,
    LocalDateTime timestampTo
) {
}
