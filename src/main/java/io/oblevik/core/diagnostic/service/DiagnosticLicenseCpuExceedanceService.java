/*
 * Serves license CPU exceedance records either as a page or as a list overlapping a time window.
 * The paged path rebuilds the request so its order is deterministic: an unsorted request gets
 * newest start first, and any sort lacking id gets id descending appended as a final tie-breaker.
 * The filtered path hands the overlap query to the repository and converts each result.
 */
package io.oblevik.core.diagnostic.service;

import io.oblevik.core.diagnostic.dao.DiagnosticLicenseCpuExceedanceRepository;
import io.oblevik.core.diagnostic.dao.FindDiagnosticLicenseCpuExceedanceByFilter;
import io.oblevik.core.diagnostic.dto.DiagnosticLicenseCpuExceedanceDto;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DiagnosticLicenseCpuExceedanceService {

    /**
     * Entity attribute names used as Sort keys; they must match the entity's property names or the
     * query fails.
     */
    private static final String START_TIMESTAMP_PROPERTY = "startTimestamp";
    private static final String ID_PROPERTY = "id";

    private final DiagnosticLicenseCpuExceedanceRepository repository;
    private final DiagnosticLicenseCpuExceedanceConverter converter;

    public Page<DiagnosticLicenseCpuExceedanceDto> findAll(Pageable pageable) {
        Pageable sorted = sorting(pageable);
        return repository.findAll(sorted).map(converter::toDto);
    }

    /**
     * This path has no paging and no re-sorting, so results arrive in whatever order
     * findOverlapping returns.
     */
    public List<DiagnosticLicenseCpuExceedanceDto> findAll(FindDiagnosticLicenseCpuExceedanceByFilter filter) {
        return repository.findOverlapping(filter.timestampFrom(), filter.timestampTo()).stream()
            .map(converter::toDto)
            .toList();
    }

    /**
     * Keeps the caller's page number and size and replaces only the sort.
     */
    private static Pageable sorting(Pageable pageable) {
        return PageRequest.of(
            pageable.getPageNumber(),
            pageable.getPageSize(),
            prepareSortIfRequired(pageable.getSort())
        );
    }

    private static Sort prepareSortIfRequired(Sort sort) {
        if (sort.isUnsorted()) {
            return defaultSort();
        }
        // Example: a sort of severity ascending becomes severity ascending then id descending,
        // while a sort already naming id, even ascending, is left as given.
        return sort.getOrderFor(ID_PROPERTY) == null
            ? sort.and(sortDescById())
            : sort;
    }

    /**
     * Orders by startTimestamp descending, then by id descending to break ties between equal start
     * times.
     */
    private static Sort defaultSort() {
        return Sort.by(Sort.Order.desc(START_TIMESTAMP_PROPERTY))
            .and(sortDescById());
    }

    private static Sort sortDescById() {
        return Sort.by(Sort.Order.desc(ID_PROPERTY));
    }

}
