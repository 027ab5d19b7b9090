/*
 * Turns a call-stack report filter into a JPA Specification and fixes paging so results keep a
 * stable order. filterBy chains one small specification per filter field, and each yields no
 * predicate when its value is missing, so only supplied fields restrict the query. sorting
 * rebuilds the Pageable with a default order when none was requested, and otherwise appends id
 * descending as a tiebreaker.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.core.diagnostic.domain.DiagnosticCallStackReportEntity;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;

import java.time.LocalDateTime;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

public class FindDiagnosticCallStackReportsBySpecification {

    /**
     * These strings must match the entity's attribute names, since the predicates and sorts
     * resolve paths by name.
     */
    public static final String ID_PROPERTY = "id";
    public static final String ELEMENT_NAME_PROPERTY = "elementName";
    public static final String ELEMENT_TYPE_PROPERTY = "elementType";
    public static final String CREATE_DATE_PROPERTY = "createDate";
    public static final String RUNTIME_INFO_PROPERTY = "runtimeInfo";
    public static final String INSTANCE_ID_PROPERTY = "instanceId";
    public static final String INSTANCE_NAME_PROPERTY = "instanceName";

    /**
     * Specification based on filter. No filter means return all.
     *
     * @param filter filter
     * @return specification
     */
    public static Specification<DiagnosticCallStackReportEntity> filterBy(FindDiagnosticCallStackReportsByFilter filter) {
        if (filter == null) {
            return null;
        }
        // A helper whose predicate is null contributes nothing to the and-chain, so a filter with
        // every field empty matches all reports.
        return hasElementNameLike(filter.elementName())
            .and(hasElementType(filter.elementType()))
            .and(hasDateFrom(filter.dateFrom()))
            .and(hasDateTo(filter.dateTo()))
            .and(hasInstanceId(filter.instanceId()))
            .and(hasInstanceName(filter.instanceName()));
    }

    /**
     * Set proper sorting
     *
     * @param pageable pageable
     * @return pageable with sorting
     */
    public static Pageable sorting(Pageable pageable) {
        // Keeps the requested page number and size but replaces the sort.
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), prepareSortIfRequired(pageable.getSort()));
    }

    private static Specification<DiagnosticCallStackReportEntity> hasElementNameLike(String elementName) {
        return (root, query, cb) ->
            elementName == null || elementName.isBlank()
                ? null
                : cb.like(root.get(ELEMENT_NAME_PROPERTY), "%" + elementName + "%");
    }

    private static Specification<DiagnosticCallStackReportEntity> hasElementType(DiagnosticCallStackEvent.ElementType elementType) {
        return (root, query, cb) ->
            elementType == null
                ? null
                : cb.equal(root.get(ELEMENT_TYPE_PROPERTY), elementType);
    }

    private static Specification<DiagnosticCallStackReportEntity> hasDateFrom(LocalDateTime dateFrom) {
        return (root, query, cb) ->
            dateFrom == null
                ? null
                : cb.greaterThanOrEqualTo(root.get(CREATE_DATE_PROPERTY), dateFrom);
    }

    private static Specification<DiagnosticCallStackReportEntity> hasDateTo(LocalDateTime dateTo) {
        return (root, query, cb) ->
            dateTo == null
                ? null
                : cb.lessThanOrEqualTo(root.get(CREATE_DATE_PROPERTY), dateTo);
    }

    private static Specification<DiagnosticCallStackReportEntity> hasInstanceId(String instanceId) {
        return (root, query, cb) ->
            instanceId == null || instanceId.isBlank()
                ? null
                : cb.equal(root.get(RUNTIME_INFO_PROPERTY).get(INSTANCE_ID_PROPERTY), instanceId);
    }

    private static Specification<DiagnosticCallStackReportEntity> hasInstanceName(String instanceName) {
        return (root, query, cb) ->
            instanceName == null || instanceName.isBlank()
                ? null
                : cb.equal(root.get(RUNTIME_INFO_PROPERTY).get(INSTANCE_NAME_PROPERTY), instanceName);
    }

    /**
     * Set default sorting for queries. Skip if user submitted custom sorting.
     *
     * @param sort sort
     * @return sort
     */
    private static Sort prepareSortIfRequired(Sort sort) {
        // An unsorted request falls back to createDate descending, then id descending.
        if (sort.isUnsorted()) {
            return defaultSort();
        }
        // make sure sort by id present
        return sort.getOrderFor(ID_PROPERTY) == null
            ? sort.and(sortDescById())
            : sort;
    }

    private static Sort defaultSort() {
        // Newest reports first; id descending breaks ties between reports sharing a creation date.
        return Sort.by(Sort.Order.desc(CREATE_DATE_PROPERTY)).and(sortDescById());
    }

    private static Sort sortDescById() {
        return Sort.by(Sort.Order.desc(ID_PROPERTY));
    }
}
