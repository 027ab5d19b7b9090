/*
 * Licence usage figures held as boxed Doubles, so each can be null.
 */
package io.oblevik.core.diagnostic.dto;

import java.time.LocalDateTime;

public record LicenseUsageSummaryDto(LocalDateTime lastUpdated, Double currentUsage,
                                     Double averageUsage, Double peakUsage) {
}
