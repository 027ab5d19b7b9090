/*
 * Response wrapping the license details returned by an activation.
 */
package io.oblevik.core.license.application.services.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ActivateLicenseResponseDto {
    private LicenseDto licenseDto;
}
