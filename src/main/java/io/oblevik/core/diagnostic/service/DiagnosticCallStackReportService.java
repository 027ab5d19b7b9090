/*
 * Service for call-stack reports, where writes and reads take different routes: writes go through
 * the runtime DAO, reads go through the JPA repository, and the converter translates both sides to
 * and from the DTO. save turns the DTO into a runtime report, stores it and rebuilds a DTO
 * carrying the new id, while findHeaders and findById map entities to header or full DTOs.
 */
package io.oblevik.core.diagnostic.service;

import io.oblevik.core.diagnostic.dao.DiagnosticCallStackReportRepository;
import io.oblevik.core.diagnostic.dao.FindDiagnosticCallStackReportsByFilter;
import io.oblevik.core.diagnostic.dao.FindDiagnosticCallStackReportsBySpecification;
import io.oblevik.core.diagnostic.domain.DiagnosticCallStackReportEntity;
import io.oblevik.core.diagnostic.dto.DiagnosticCallStackReportDto;
import io.oblevik.core.diagnostic.dto.DiagnosticCallStackReportHeaderDto;
import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReport;
import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReportDao;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DiagnosticCallStackReportService {

    private final DiagnosticCallStackReportRepository reportRepository;
    private final DiagnosticCallStackReportDao reportDao;
    private final DiagnosticCallStackReportConverter converter;

    /**
     * The returned DTO holds the id assigned by the DAO and echoes the caller's instance name,
     * since toRuntime leaves the name off the stored report.
     */
    public DiagnosticCallStackReportDto save(DiagnosticCallStackReportDto toSave) {
        DiagnosticCallStackReport report = converter.toRuntime(toSave);
        long id = reportDao.save(report);
        return converter.toDto(id, report, toSave.instanceName());
    }

    public Page<DiagnosticCallStackReportHeaderDto> findHeaders(
        FindDiagnosticCallStackReportsByFilter filter, Pageable pageable) {

        Specification<DiagnosticCallStackReportEntity> specification =
            FindDiagnosticCallStackReportsBySpecification.filterBy(filter);
        // The caller's paging is passed through the specification helper's sorting step before the
        // query runs.
        Pageable sorted = FindDiagnosticCallStackReportsBySpecification.sorting(pageable);
        // Page.map keeps the total count and paging metadata while turning each entity into a
        // header without its summary.
        return reportRepository.findAll(specification, sorted).map(converter::toHeaderDto);
    }

    /**
     * Gives an empty Optional when no entity has this id; a found entity has its summary JSON
     * parsed, which can throw.
     */
    public Optional<DiagnosticCallStackReportDto> findById(long id) {
        return reportRepository.findById(id).map(converter::toDto);
    }

}
