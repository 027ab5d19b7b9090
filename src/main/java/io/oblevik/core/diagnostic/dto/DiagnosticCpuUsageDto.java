/*
 * One CPU usage point, with average and peak values at a timestamp.
 */
package io.oblevik.core.diagnostic.dto;

import java.time.LocalDateTime;

public record DiagnosticCpuUsageDto(long id, LocalDateTime timestamp, double average, double peak) {
}
