/*
 * Returns runtime metric samples matching a filter by turning the filter into a JPA specification,
 * running it through the repository and converting the results to DTOs.
 */
package io.oblevik.core.diagnostic.service;

import io.oblevik.core.diagnostic.dao.DiagnosticRuntimeMetricRepository;
import io.oblevik.core.diagnostic.dao.FindDiagnosticRuntimeMetricsByFilter;
import io.oblevik.core.diagnostic.dao.FindDiagnosticRuntimeMetricsBySpecification;
import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeMetricEntity;
import io.oblevik.core.diagnostic.dto.DiagnosticRuntimeMetricDto;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DiagnosticRuntimeMetricService {

    private final DiagnosticRuntimeMetricRepository repository;
    private final DiagnosticRuntimeMetricConverter converter;

    /**
     * The whole match set is loaded and converted in one pass with no paging or explicit sort, so
     * a wide filter produces a large list held in memory.
     */
    public List<DiagnosticRuntimeMetricDto> findAll(FindDiagnosticRuntimeMetricsByFilter filter) {
        Specification<DiagnosticRuntimeMetricEntity> specification = FindDiagnosticRuntimeMetricsBySpecification.filterBy(filter);
        return converter.toDto(repository.findAll(specification));
    }

}
