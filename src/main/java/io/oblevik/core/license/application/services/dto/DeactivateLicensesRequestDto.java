/*
 * Request listing the ids of licenses to deactivate.
 */
package io.oblevik.core.license.application.services.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DeactivateLicensesRequestDto {
    /**
     * Nothing here rejects a null, empty or duplicate list.
     */
    private List<Integer> ids;
}
