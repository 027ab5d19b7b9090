/*
 * Looks up runtime instance records matching a filter: the filter becomes a JPA specification, the
 * repository runs it, and the converter maps the matches to DTOs.
 */
package io.oblevik.core.diagnostic.service;

import io.oblevik.core.diagnostic.dao.DiagnosticRuntimeInfoRepository;
import io.oblevik.core.diagnostic.dao.FindDiagnosticRuntimeInfoByFilter;
import io.oblevik.core.diagnostic.dao.FindDiagnosticRuntimeInfoBySpecification;
import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeInfoEntity;
import io.oblevik.core.diagnostic.dto.DiagnosticRuntimeInfoDto;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DiagnosticRuntimeInfoService {

    private final DiagnosticRuntimeInfoRepository repository;
    private final DiagnosticRuntimeInfoConverter converter;

    /**
     * All matches come back in one list with no paging or explicit sort, so the order is whatever
     * the repository query yields.
     */
    public List<DiagnosticRuntimeInfoDto> findAll(FindDiagnosticRuntimeInfoByFilter filter) {
        Specification<DiagnosticRuntimeInfoEntity> specification = FindDiagnosticRuntimeInfoBySpecification.filterBy(filter);
        return converter.toDto(repository.findAll(specification));
    }

}
