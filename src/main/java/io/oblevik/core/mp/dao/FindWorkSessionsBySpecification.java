/*
 * Turns a work-session search filter into a chained JPA Specification and normalises the sort
 * order for paging. Each criterion is a lambda that yields null when its input is absent, so
 * Specification.and drops it, and the remaining predicates are combined with AND. sorting keeps
 * the page number and size. It substitutes a default order when the request is unsorted, and
 * otherwise appends a descending id tiebreak unless id is already sorted.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

public class FindWorkSessionsBySpecification {

    public static final String ID_PROPERTY = "id";
    public static final String STATUS_PROPERTY = "status";
    public static final String USER_NAME_PROPERTY = "userName";
    public static final String START_DATE_PROPERTY = "startDate";
    public static final String END_DATE_PROPERTY = "endDate";
    public static final String DESCRIPTION_PROPERTY = "description";

    public static Specification<WorkSessionJPA> filterBy(FindWorkSessionsByFilter filter) {

        // A null filter returns null instead of a Specification, whereas the element variant still
        // restricts by session.
        if (filter == null) {
            return null;
        }

        return hasIdLike(filter.id())
                .and(hasStatus(filter.status()))
                .and(hasUserName(filter.userName()))
                .and(hasStartDateFrom(filter.startDateFrom()))
                .and(hasStartDateTo(filter.startDateTo()))
                .and(hasEndDateFrom(filter.endDateFrom()))
                .and(hasEndDateTo(filter.endDateTo()));
    }

    public static Pageable sorting(Pageable pageable) {
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), prepareSortIfRequired(pageable.getSort()));
    }

    private static Specification<WorkSessionJPA> hasIdLike(Integer id) {
        // Matches ids whose decimal text contains the given digits by casting the id column to a
        // string: id 12 gives the pattern %12%, which matches 12, 112 and 1205.
        return (root, query, cb) -> id == null ? null : cb.like(root.get(ID_PROPERTY).as(String.class), "%" + id + "%");
    }

    private static Specification<WorkSessionJPA> hasStatus(WorkSessionStatus status) {
        return (root, query, cb) -> status == null ? null : cb.equal(root.get(STATUS_PROPERTY), status);
    }

    private static Specification<WorkSessionJPA> hasUserName(String userName) {
        // Exact equality on the user name; a null or blank name adds no condition.
        return (root, query, cb) -> userName == null || userName.isBlank() ? null : cb.equal(root.get(USER_NAME_PROPERTY), userName);
    }

    private static Specification<WorkSessionJPA> hasStartDateFrom(LocalDateTime startDateFrom) {
        // Bounds are inclusive. Timestamp.valueOf keeps the LocalDateTime's date and time fields,
        // reading them in the JVM default time zone.
        return (root, query, cb) -> startDateFrom == null ? null : cb.greaterThanOrEqualTo(root.get(START_DATE_PROPERTY), Timestamp.valueOf(startDateFrom));
    }

    private static Specification<WorkSessionJPA> hasStartDateTo(LocalDateTime startDateTo) {
        return (root, query, cb) -> startDateTo == null ? null : cb.lessThanOrEqualTo(root.get(START_DATE_PROPERTY), Timestamp.valueOf(startDateTo));
    }

    private static Specification<WorkSessionJPA> hasEndDateFrom(LocalDateTime endDateFrom) {
        return (root, query, cb) -> endDateFrom == null ? null : cb.greaterThanOrEqualTo(root.get(END_DATE_PROPERTY), Timestamp.valueOf(endDateFrom));
    }

    private static Specification<WorkSessionJPA> hasEndDateTo(LocalDateTime endDateTo) {
        return (root, query, cb) -> endDateTo == null ? null : cb.lessThanOrEqualTo(root.get(END_DATE_PROPERTY), Timestamp.valueOf(endDateTo));
    }

    private static Sort prepareSortIfRequired(Sort sort) {
        if (sort.isUnsorted()) {
            return defaultSort();
        }

        // An explicit id order is kept as given; otherwise id descending is appended so that rows
        // with equal sort keys have a stable order across pages.
        return sort.getOrderFor(ID_PROPERTY) == null ? sort.and(sortDescById()) : sort;
    }

    /**
     * Default order: latest end date first, then latest start date, then highest id.
     */
    private static Sort defaultSort() {
        return Sort.by(Sort.Order.desc(END_DATE_PROPERTY))
                .and(Sort.by(Sort.Order.desc(START_DATE_PROPERTY)))
                .and(sortDescById());
    }

    private static Sort sortDescById() {
        return Sort.by(Sort.Order.desc(ID_PROPERTY));
    }
}
