/*
 * Converts call-stack report data between the stored entity, the transport DTO and the runtime
 * report object. Entity-to-DTO conversion reads the instance name and id through the optional
 * runtime-info association, and parses the stored summary JSON with a shared Jackson mapper; the
 * header variant skips the summary. For saving, toRuntime and the id-taking toDto work as a pair:
 * DTO fields are copied onto a new runtime report, and once it is stored, that report plus the
 * caller's id and instance name become a DTO again.
 */
package io.oblevik.core.diagnostic.service;

import io.oblevik.core.diagnostic.domain.DiagnosticCallStackReportEntity;
import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeInfoEntity;
import io.oblevik.core.diagnostic.dto.DiagnosticCallStackReportDto;
import io.oblevik.core.diagnostic.dto.DiagnosticCallStackReportHeaderDto;
import io.oblevik.core.mp.service.converter.AbstractModelConverter;
import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReport;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummary;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

@Slf4j
@Component
public class DiagnosticCallStackReportConverter extends AbstractModelConverter<DiagnosticCallStackReportEntity, DiagnosticCallStackReportDto> {

    // Mapper with all auto-detected modules registered
    private static final ObjectMapper objectMapper = JsonMapper.builder()
        .findAndAddModules()
        .build();

    @Override
    public DiagnosticCallStackReportDto toDto(DiagnosticCallStackReportEntity entity) {
        // The summary is parsed eagerly here, so a malformed summaryJson makes this whole
        // conversion throw rather than return a partial DTO.
        return new DiagnosticCallStackReportDto(
            entity.getId(),
            entity.getElementName(),
            entity.getElementType(),
            entity.getCreateDate(),
            instanceNameOf(entity),
            instanceIdOf(entity),
            entity.getTotalDurationNanos(),
            fromJson(entity.getSummaryJson())
        );
    }

    /**
     * The id and instance name come from the arguments, not the report, because toRuntime never
     * sets them on the report.
     */
    public DiagnosticCallStackReportDto toDto(long id, DiagnosticCallStackReport report, String instanceName) {
        return new DiagnosticCallStackReportDto(
            id,
            report.getElementName(),
            report.getElementType(),
            report.getCreateDate(),
            instanceName,
            report.getInstanceId(),
            report.getTotalDurationNanos(),
            report.getSummary());
    }

    /**
     * Everything except id and instance name is copied; the summary object is set as the DTO holds
     * it, with no re-parsing.
     */
    public DiagnosticCallStackReport toRuntime(DiagnosticCallStackReportDto dto) {
        DiagnosticCallStackReport report = new DiagnosticCallStackReport();
        report.setElementName(dto.elementName());
        report.setElementType(dto.elementType());
        report.setCreateDate(dto.createDate());
        report.setInstanceId(dto.instanceId());
        report.setTotalDurationNanos(dto.totalDurationNanos());
        report.setSummary(dto.summary());
        return report;
    }

    /**
     * Mirrors the full conversion minus the summary, so listing headers never touches the JSON
     * column.
     */
    public DiagnosticCallStackReportHeaderDto toHeaderDto(DiagnosticCallStackReportEntity entity) {
        return new DiagnosticCallStackReportHeaderDto(
            entity.getId(),
            entity.getElementName(),
            entity.getElementType(),
            entity.getCreateDate(),
            instanceNameOf(entity),
            instanceIdOf(entity),
            entity.getTotalDurationNanos()
        );
    }

    /**
     * A parse failure is logged and rethrown as an unchecked exception carrying the original
     * cause, so callers such as toDto fail instead of receiving a null summary.
     */
    public DiagnosticCallStackSummary fromJson(String json) {
        try {
            return objectMapper.readValue(json, DiagnosticCallStackSummary.class);
        } catch (JacksonException e) {
            log.error("Failed to deserialize profiler report from JSON", e);
            throw new RuntimeException("Failed to deserialize profiler report", e);
        }
    }

    /**
     * A report with no runtime info yields null here instead of throwing; instanceIdOf follows the
     * same rule.
     */
    private static String instanceNameOf(DiagnosticCallStackReportEntity entity) {
        DiagnosticRuntimeInfoEntity info = entity.getRuntimeInfo();
        return info == null ? null : info.getInstanceName();
    }

    private static String instanceIdOf(DiagnosticCallStackReportEntity entity) {
        DiagnosticRuntimeInfoEntity info = entity.getRuntimeInfo();
        return info == null ? null : info.getInstanceId();
    }

}
