/*
 * Response to a check of the currently active license.
 */
package io.oblevik.core.license.application.services.dto;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class VerifyActiveLicenseResponseDto {
    /**
     * Marked nullable, so callers must handle the case with no license.
     */
    @Nullable
    private LicenseDto licenseDto;
}
