/*
 * Builds a Spring Data JPA specification that selects diagnostic thread-state snapshots by
 * instance id and creation time. filterBy joins three single-condition specifications with allOf,
 * and each one yields a null predicate when its filter value is missing, so that condition drops
 * out. The lambdas are cast to an intersection with Serializable, so the resulting specifications
 * are serializable.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.core.diagnostic.domain.DiagnosticThreadStateSnapshotEntity;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.data.jpa.domain.Specification;

public class FindDiagnosticThreadStateSnapshotBySpecification {

    /**
     * Entity attribute names, not column names.
     */
    public static final String INSTANCE_ID_PROPERTY = "instanceId";
    public static final String CREATE_DATE_PROPERTY = "createDate";

    /**
     * Null filter gives no specification and each null part drops its predicate; both bounds are
     * inclusive and apply to the snapshot creation time.
     */
    public static Specification<DiagnosticThreadStateSnapshotEntity> filterBy(FindDiagnosticThreadStateSnapshotByFilter filter) {
        if (filter == null) return null;
        return Specification.allOf(
            hasInstanceId(filter.instanceId()),
            hasCreateDateFrom(filter.timestampFrom()),
            hasCreateDateTo(filter.timestampTo())
        );
    }

    private static Specification<DiagnosticThreadStateSnapshotEntity> hasInstanceId(String instanceId) {
        // A blank id counts as missing, so "" or "  " adds no id condition instead of matching
        // nothing.
        return (Specification<DiagnosticThreadStateSnapshotEntity> & Serializable) (root, query, cb) ->
            instanceId == null || instanceId.isBlank() ? null : cb.equal(root.get(INSTANCE_ID_PROPERTY), instanceId);
    }

    private static Specification<DiagnosticThreadStateSnapshotEntity> hasCreateDateFrom(LocalDateTime from) {
        return (Specification<DiagnosticThreadStateSnapshotEntity> & Serializable) (root, query, cb) ->
            from == null ? null : cb.greaterThanOrEqualTo(root.get(CREATE_DATE_PROPERTY), from);
    }

    private static Specification<DiagnosticThreadStateSnapshotEntity> hasCreateDateTo(LocalDateTime to) {
        // With from and to both set to 10:00, only snapshots created exactly at 10:00 match.
        return (Specification<DiagnosticThreadStateSnapshotEntity> & Serializable) (root, query, cb) ->
            to == null ? null : cb.lessThanOrEqualTo(root.get(CREATE_DATE_PROPERTY), to);
    }
}
