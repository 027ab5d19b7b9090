/*
 * Spring Data JPA repository for stored call-stack reports keyed by Long id, with specification
 * queries for filtered lookups and a bulk delete by creation date.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.core.diagnostic.domain.DiagnosticCallStackReportEntity;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DiagnosticCallStackReportRepository
    extends JpaRepository<DiagnosticCallStackReportEntity, Long>,
    JpaSpecificationExecutor<DiagnosticCallStackReportEntity> {

    @Modifying
    @Query("delete from DiagnosticCallStackReportEntity e where e.createDate < :cutoff")
    int deleteOlderThan(@Param("cutoff") LocalDateTime cutoff);
}
