/*
 * Turns one stored runtime metric sample into its DTO, carrying over its CPU, memory, thread,
 * garbage-collection and uptime readings without conversion.
 */
package io.oblevik.core.diagnostic.service;

import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeMetricEntity;
import io.oblevik.core.diagnostic.dto.DiagnosticRuntimeMetricDto;
import io.oblevik.core.mp.service.converter.AbstractModelConverter;

import org.springframework.stereotype.Component;

@Component
public class DiagnosticRuntimeMetricConverter extends AbstractModelConverter<DiagnosticRuntimeMetricEntity, DiagnosticRuntimeMetricDto> {

    @Override
    public DiagnosticRuntimeMetricDto toDto(DiagnosticRuntimeMetricEntity entity) {
        // All 24 values are passed by position with no unit conversion or null check, so this list
        // must follow the DTO constructor's parameter order; swapping two neighbours of the same
        // type would compile and silently mislabel a metric.
        return new DiagnosticRuntimeMetricDto(
            entity.getId(),
            entity.getInstanceId(),
            entity.getTimestamp(),
            entity.getCpuProcessLoad(),
            entity.getCpuSystemLoad(),
            entity.getSystemLoadAverage(),
            entity.getHeapUsedBytes(),
            entity.getHeapMaxBytes(),
            entity.getNonHeapUsedBytes(),
            entity.getMemPoolEdenBytes(),
            entity.getMemPoolSurvivorBytes(),
            entity.getMemPoolOldGenBytes(),
            entity.getMemPoolMetaspaceBytes(),
            entity.getCommittedVirtualMemoryBytes(),
            entity.getSystemFreeMemoryBytes(),
            entity.getSystemTotalMemoryBytes(),
            entity.getThreadCount(),
            entity.getPeakThreadCount(),
            entity.getDaemonThreadCount(),
            entity.getGcYoungCount(),
            entity.getGcYoungTimeMs(),
            entity.getGcOldCount(),
            entity.getGcOldTimeMs(),
            entity.getJvmUptimeMs()
        );
    }

}
