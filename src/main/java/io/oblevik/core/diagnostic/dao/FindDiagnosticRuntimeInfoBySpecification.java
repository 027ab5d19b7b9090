/*
 * Builds an optional JPA Specification that keeps runtime instances whose active period, from
 * startTimestamp to lastHeartbeat, overlaps a requested window. filterBy ANDs the two bound
 * checks, and each check yields a null predicate when its bound is null, so that condition is
 * dropped.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeInfoEntity;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.data.jpa.domain.Specification;

public class FindDiagnosticRuntimeInfoBySpecification {

    /**
     * These must match the attribute names of DiagnosticRuntimeInfoEntity, because root.get
     * resolves them by string only when the query runs.
     */
    public static final String START_TIMESTAMP_PROPERTY = "startTimestamp";
    public static final String LAST_HEARTBEAT_PROPERTY = "lastHeartbeat";

    /**
     * A null filter returns null, not a specification. Example: the window 10:00–12:00 keeps an
     * instance started at 09:00 with heartbeat 10:30, but drops one whose last heartbeat was
     * 09:50.
     */
    public static Specification<DiagnosticRuntimeInfoEntity> filterBy(FindDiagnosticRuntimeInfoByFilter filter) {
        if (filter == null) return null;
        return Specification.allOf(
            hasActiveFrom(filter.timestampFrom()),
            hasActiveTo(filter.timestampTo())
        );
    }

    // last_heartbeat >= from → service showed activity after from (at minimum)
    private static Specification<DiagnosticRuntimeInfoEntity> hasActiveFrom(LocalDateTime from) {
        return (Specification<DiagnosticRuntimeInfoEntity> & Serializable) (root, query, cb) ->
            from == null ? null : cb.greaterThanOrEqualTo(root.get(LAST_HEARTBEAT_PROPERTY), from);
    }

    // start_timestamp <= to → service started before 'to'
    private static Specification<DiagnosticRuntimeInfoEntity> hasActiveTo(LocalDateTime to) {
        return (Specification<DiagnosticRuntimeInfoEntity> & Serializable) (root, query, cb) ->
            to == null ? null : cb.lessThanOrEqualTo(root.get(START_TIMESTAMP_PROPERTY), to);
    }
}
