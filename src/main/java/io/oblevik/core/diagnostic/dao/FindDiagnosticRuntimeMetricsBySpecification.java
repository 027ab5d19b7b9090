/*
 * Builds a JPA Specification over runtime metric rows by instance id and an inclusive timestamp
 * range. Each criterion returns a null predicate when its input is absent, so Specification.allOf
 * ANDs only the bounds that were supplied.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeMetricEntity;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.data.jpa.domain.Specification;

public class FindDiagnosticRuntimeMetricsBySpecification {

    public static final String INSTANCE_ID_PROPERTY = "instanceId";
    public static final String TIMESTAMP_PROPERTY = "timestamp";

    /**
     * A null filter yields null rather than a specification, while a filter with every field null
     * adds no restriction.
     */
    public static Specification<DiagnosticRuntimeMetricEntity> filterBy(FindDiagnosticRuntimeMetricsByFilter filter) {
        if (filter == null) return null;
        return Specification.allOf(
            hasInstanceId(filter.instanceId()),
            hasTimestampFrom(filter.timestampFrom()),
            hasTimestampTo(filter.timestampTo())
        );
    }

    private static Specification<DiagnosticRuntimeMetricEntity> hasInstanceId(String instanceId) {
        // A blank id is treated like null, so a whitespace-only id does not filter out every row.
        return (Specification<DiagnosticRuntimeMetricEntity> & Serializable) (root, query, cb) ->
            instanceId == null || instanceId.isBlank() ? null : cb.equal(root.get(INSTANCE_ID_PROPERTY), instanceId);
    }

    private static Specification<DiagnosticRuntimeMetricEntity> hasTimestampFrom(LocalDateTime timestampFrom) {
        return (Specification<DiagnosticRuntimeMetricEntity> & Serializable) (root, query, cb) ->
            timestampFrom == null ? null : cb.greaterThanOrEqualTo(root.get(TIMESTAMP_PROPERTY), timestampFrom);
    }

    /**
     * Both bounds are inclusive on the same attribute: from = to = 10:00 matches only rows stamped
     * exactly 10:00, and a from after to matches none.
     */
    private static Specification<DiagnosticRuntimeMetricEntity> hasTimestampTo(LocalDateTime timestampTo) {
        return (Specification<DiagnosticRuntimeMetricEntity> & Serializable) (root, query, cb) ->
            timestampTo == null ? null : cb.lessThanOrEqualTo(root.get(TIMESTAMP_PROPERTY), timestampTo);
    }
}
