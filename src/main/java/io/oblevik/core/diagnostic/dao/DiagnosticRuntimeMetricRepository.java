/*
 * Spring Data JPA repository for raw runtime metric rows. Besides pruning rows by age, it turns
 * the metrics in a time window into CPU usage samples paired with their instance's CPU count, and
 * it reports the earliest and latest metric timestamps.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.core.diagnostic.domain.CpuUsageSample;
import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeMetricEntity;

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
public interface DiagnosticRuntimeMetricRepository
    extends JpaRepository<DiagnosticRuntimeMetricEntity, Long>,
    JpaSpecificationExecutor<DiagnosticRuntimeMetricEntity> {

    /**
     * Removes metrics strictly before the cutoff in one statement and returns the count; needs a
     * transaction.
     */
    @Modifying
    @Query("delete from DiagnosticRuntimeMetricEntity e where e.timestamp < :cutoff")
    int deleteOlderThan(@Param("cutoff") LocalDateTime cutoff);

    /**
     * Builds CpuUsageSample values through a constructor expression, pairing each metric's process
     * CPU load with its instance's virtual CPU count. The inner join drops metrics that have no
     * matching runtime info row, between includes both ends, and instances whose name starts with
     * "studio-" are left out.
     */
    @Query("""
        select new io.oblevik.core.diagnostic.domain.CpuUsageSample(
            m.timestamp, m.cpuProcessLoad, i.virtualCpuCount)
        from DiagnosticRuntimeMetricEntity m
        join DiagnosticRuntimeInfoEntity i on i.instanceId = m.instanceId
        where m.timestamp between :from and :to
            and i.instanceName not like 'studio-%'
        """)
    List<CpuUsageSample> findCpuUsageSamples(@Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

    /**
     * min over an empty table is null, returned as an empty Optional.
     */
    @Query("select min(m.timestamp) from DiagnosticRuntimeMetricEntity m")
    Optional<LocalDateTime> findEarliestTimestamp();

    /**
     * max over an empty table is null, returned as an empty Optional.
     */
    @Query("select max(m.timestamp) from DiagnosticRuntimeMetricEntity m")
    Optional<LocalDateTime> findLatestTimestamp();
}
