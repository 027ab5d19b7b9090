/*
 * Turns one stored runtime instance record into its DTO, copying eight values straight across with
 * no conversion.
 */
package io.oblevik.core.diagnostic.service;

import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeInfoEntity;
import io.oblevik.core.diagnostic.dto.DiagnosticRuntimeInfoDto;
import io.oblevik.core.mp.service.converter.AbstractModelConverter;

import org.springframework.stereotype.Component;

@Component
public class DiagnosticRuntimeInfoConverter extends AbstractModelConverter<DiagnosticRuntimeInfoEntity, DiagnosticRuntimeInfoDto> {

    @Override
    public DiagnosticRuntimeInfoDto toDto(DiagnosticRuntimeInfoEntity entity) {
        // The entity's own id is not passed; the DTO is keyed by instance id, the same value the
        // call-stack converter reads through the runtime-info association.
        return new DiagnosticRuntimeInfoDto(
            entity.getInstanceId(),
            entity.getInstanceName(),
            entity.getHostIp(),
            entity.getProcessId(),
            entity.getVirtualCpuCount(),
            entity.getStartTimestamp(),
            entity.getLastHeartbeat(),
            entity.getRuntimeVersion()
        );
    }

}
