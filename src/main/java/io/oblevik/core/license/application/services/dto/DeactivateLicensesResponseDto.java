package io.oblevik.core.license.application.services.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to a deactivation request; it carries nothing, since the removed licences are gone.
 */
@Data
@NoArgsConstructor
public class DeactivateLicensesResponseDto {
}
