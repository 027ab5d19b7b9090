/*
 * Flat transfer copy of a license's fields, nested inside the activation and verification
 * responses.
 */
package io.oblevik.core.license.application.services.dto;

import io.oblevik.core.license.domain.model.LicenseType;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LicenseDto {
    /**
     * Boxed id and core count can be null when the builder leaves them unset.
     */
    private Integer id;

    private Date validFrom;

    private Date validTo;

    private String licenseNumber;

    private String licensee;

    private Integer permittedCpuCores;

    private String specialConditions;

    private LicenseType type;
}
