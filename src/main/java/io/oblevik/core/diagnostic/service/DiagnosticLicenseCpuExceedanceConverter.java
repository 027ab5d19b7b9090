/*
 * Turns one stored license CPU exceedance record into its DTO by copying seven values straight
 * across, with nothing derived.
 */
package io.oblevik.core.diagnostic.service;

import io.oblevik.core.diagnostic.domain.DiagnosticLicenseCpuExceedanceEntity;
import io.oblevik.core.diagnostic.dto.DiagnosticLicenseCpuExceedanceDto;
import io.oblevik.core.mp.service.converter.AbstractModelConverter;

import org.springframework.stereotype.Component;

@Component
public class DiagnosticLicenseCpuExceedanceConverter extends AbstractModelConverter<DiagnosticLicenseCpuExceedanceEntity, DiagnosticLicenseCpuExceedanceDto> {

    @Override
    public DiagnosticLicenseCpuExceedanceDto toDto(DiagnosticLicenseCpuExceedanceEntity entity) {
        // Arguments are matched by position, so this list has to follow the DTO constructor's
        // parameter order.
        return new DiagnosticLicenseCpuExceedanceDto(
            entity.getId(),
            entity.getStartTimestamp(),
            entity.getEndTimestamp(),
            entity.getSeverity(),
            entity.getPeakCpuUsage(),
            entity.getPermittedLimit(),
            entity.getLicenseNumber()
        );
    }

}
