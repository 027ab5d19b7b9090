/*
 * Turns one stored CPU usage sample into its DTO by copying its id, timestamp, average and peak
 * unchanged.
 */
package io.oblevik.core.diagnostic.service;

import io.oblevik.core.diagnostic.domain.DiagnosticCpuUsageEntity;
import io.oblevik.core.diagnostic.dto.DiagnosticCpuUsageDto;
import io.oblevik.core.mp.service.converter.AbstractModelConverter;

import org.springframework.stereotype.Component;

@Component
public class DiagnosticCpuUsageConverter extends AbstractModelConverter<DiagnosticCpuUsageEntity, DiagnosticCpuUsageDto> {

    @Override
    public DiagnosticCpuUsageDto toDto(DiagnosticCpuUsageEntity entity) {
        // Arguments are matched to the DTO constructor by position, so this order must follow its
        // parameter order.
        return new DiagnosticCpuUsageDto(
            entity.getId(),
            entity.getTimestamp(),
            entity.getAverage(),
            entity.getPeak()
        );
    }

}
