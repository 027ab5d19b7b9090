/*
 * Spring Data JPA repository for thread state snapshots keyed by Long id, with specification
 * queries and a bulk delete by creation date.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.core.diagnostic.domain.DiagnosticThreadStateSnapshotEntity;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DiagnosticThreadStateSnapshotRepository
    extends JpaRepository<DiagnosticThreadStateSnapshotEntity, Long>,
    JpaSpecificationExecutor<DiagnosticThreadStateSnapshotEntity> {

    @Modifying
    @Query("delete from DiagnosticThreadStateSnapshotEntity e where e.createDate < :cutoff")
    int deleteOlderThan(@Param("cutoff") LocalDateTime cutoff);
}
