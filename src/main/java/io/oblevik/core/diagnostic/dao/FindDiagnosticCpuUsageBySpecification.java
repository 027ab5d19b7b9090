/*
 * Builds a JPA criteria specification that limits CPU usage records to an optional timestamp
 * window; filterBy joins one lower-bound and one upper-bound specification taken from the filter.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.core.diagnostic.domain.DiagnosticCpuUsageEntity;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.data.jpa.domain.Specification;

public class FindDiagnosticCpuUsageBySpecification {

    /**
     * Entity attribute name, not the column name.
     */
    public static final String TIMESTAMP_PROPERTY = "timestamp";

    /**
     * Null filter gives no specification and a null bound drops its predicate; both bounds are
     * inclusive.
     */
    public static Specification<DiagnosticCpuUsageEntity> filterBy(FindDiagnosticCpuUsageByFilter filter) {
        if (filter == null) return null;
        // The parts are joined with AND, and a part whose lambda returns null adds no predicate,
        // so a filter with only timestampFrom set selects every record at or after that time.
        return Specification.allOf(
            hasTimestampFrom(filter.timestampFrom()),
            hasTimestampTo(filter.timestampTo())
        );
    }

    private static Specification<DiagnosticCpuUsageEntity> hasTimestampFrom(LocalDateTime timestampFrom) {
        // The intersection cast makes the lambda Serializable as well as a Specification.
        return (Specification<DiagnosticCpuUsageEntity> & Serializable) (root, query, cb) ->
            timestampFrom == null ? null : cb.greaterThanOrEqualTo(root.get(TIMESTAMP_PROPERTY), timestampFrom);
    }

    private static Specification<DiagnosticCpuUsageEntity> hasTimestampTo(LocalDateTime timestampTo) {
        return (Specification<DiagnosticCpuUsageEntity> & Serializable) (root, query, cb) ->
            timestampTo == null ? null : cb.lessThanOrEqualTo(root.get(TIMESTAMP_PROPERTY), timestampTo);
    }
}
