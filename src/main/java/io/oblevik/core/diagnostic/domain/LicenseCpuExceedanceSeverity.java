/*
 * Two severity levels for a licence CPU exceedance, as carried by
 * DiagnosticLicenseCpuExceedanceDto.
 */
package io.oblevik.core.diagnostic.domain;

public enum LicenseCpuExceedanceSeverity {
    WARNING,
    CRITICAL
}
