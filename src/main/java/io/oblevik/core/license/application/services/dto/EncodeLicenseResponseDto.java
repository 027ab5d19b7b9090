/*
 * Response carrying the encoded form of a license as a string.
 */
package io.oblevik.core.license.application.services.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class EncodeLicenseResponseDto {
    private String encodedLicense;
}
