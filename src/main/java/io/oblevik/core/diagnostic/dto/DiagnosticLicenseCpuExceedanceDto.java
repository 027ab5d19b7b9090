/*
 * One span, from start to end, in which licence CPU usage went over its limit. It records the
 * severity, the highest CPU usage seen, the permitted limit and the licence number.
 */
package io.oblevik.core.diagnostic.dto;

import io.oblevik.core.diagnostic.domain.LicenseCpuExceedanceSeverity;

import java.time.LocalDateTime;

/**
 * The peak is a double while the permitted limit is an int.
 */
public record DiagnosticLicenseCpuExceedanceDto(long id, LocalDateTime startTimestamp,
                                                LocalDateTime endTimestamp,
                                                LicenseCpuExceedanceSeverity severity,
                                                double peakCpuUsage, int permittedLimit,
                                                String licenseNumber) {
}
