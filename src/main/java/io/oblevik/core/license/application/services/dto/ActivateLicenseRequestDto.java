/*
 * Request carrying the license string to activate, built through Lombok's builder.
 */
package io.oblevik.core.license.application.services.dto;

import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ActivateLicenseRequestDto {
    /**
     * Only null is rejected, and only when validation runs; an empty string passes.
     */
    @NotNull
    private String license;
}
