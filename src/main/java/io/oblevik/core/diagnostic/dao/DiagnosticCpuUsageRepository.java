/*
 * Spring Data JPA repository for stored CPU usage rows keyed by Long id. Derived queries fetch the
 * newest row, the rows after a point in time, or the newest row inside a window. JPQL aggregates
 * give the mean of stored averages and the highest stored peak over an inclusive range, and a bulk
 * delete prunes old rows.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.core.diagnostic.domain.DiagnosticCpuUsageEntity;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DiagnosticCpuUsageRepository
    extends JpaRepository<DiagnosticCpuUsageEntity, Long>,
    JpaSpecificationExecutor<DiagnosticCpuUsageEntity> {

    /**
     * Empty when the table has no rows.
     */
    Optional<DiagnosticCpuUsageEntity> findTopByOrderByTimestampDesc();

    /**
     * Uses a strict comparison, so a row stamped exactly at the given time is excluded; results
     * are oldest first.
     */
    List<DiagnosticCpuUsageEntity> findByTimestampGreaterThanOrderByTimestampAsc(LocalDateTime timestamp);

    /**
     * Between includes both ends of the range.
     */
    Optional<DiagnosticCpuUsageEntity> findTopByTimestampBetweenOrderByTimestampDesc(
        LocalDateTime timestampFrom,
        LocalDateTime timestampTo
    );

    /**
     * avg over no matching rows yields null, which Spring Data returns as an empty Optional.
     */
    @Query("select avg(e.average) from DiagnosticCpuUsageEntity e where e.timestamp >= :from and e.timestamp <= :to")
    Optional<Double> findAverageUsageInRange(@Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

    /**
     * max over no matching rows yields null, returned as an empty Optional.
     */
    @Query("select max(e.peak) from DiagnosticCpuUsageEntity e where e.timestamp >= :from and e.timestamp <= :to")
    Optional<Double> findPeakUsageInRange(@Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

    /**
     * Deletes rows strictly before the cutoff and returns the count; requires a transaction.
     */
    @Modifying
    @Query("delete from DiagnosticCpuUsageEntity e where e.timestamp < :cutoff")
    int deleteOlderThan(@Param("cutoff") LocalDateTime cutoff);
}
