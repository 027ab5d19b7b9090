/*
 * Carries one encoded license string into verification, with Lombok accessors and a builder.
 */
package io.oblevik.core.license.application.services.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class VerifyLicenseRequestDto {
    private String encodedLicense;
}
