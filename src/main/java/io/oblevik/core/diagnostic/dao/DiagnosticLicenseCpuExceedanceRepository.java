/*
 * Spring Data JPA repository for licence CPU exceedance periods. Each period has a start timestamp
 * and an end timestamp that is null while the period is still open. Queries find the open period,
 * the most recently closed one, and the periods overlapping a window, and a bulk delete prunes
 * closed periods.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.core.diagnostic.domain.DiagnosticLicenseCpuExceedanceEntity;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DiagnosticLicenseCpuExceedanceRepository extends JpaRepository<DiagnosticLicenseCpuExceedanceEntity, Long> {

    /**
     * If more than one period is open, the one that started last is returned.
     */
    Optional<DiagnosticLicenseCpuExceedanceEntity> findTopByEndTimestampIsNullOrderByStartTimestampDesc();

    Optional<DiagnosticLicenseCpuExceedanceEntity> findTopByEndTimestampIsNotNullOrderByEndTimestampDesc();

    /**
     * A period overlaps when it starts by the window's end and is either open or ends at or after
     * its start. For a 10:00–11:00 window, 09:30–10:15 and an open period from 10:40 match, but
     * one ending at 09:59 does not. Ties on start are broken by id descending.
     */
    @Query(
        "select e from DiagnosticLicenseCpuExceedanceEntity e " +
            "where e.startTimestamp <= :to and (e.endTimestamp is null or e.endTimestamp >= :from) " +
            "order by e.startTimestamp desc, e.id desc"
    )
    List<DiagnosticLicenseCpuExceedanceEntity> findOverlapping(
        @Param("from") LocalDateTime from,
        @Param("to") LocalDateTime to
    );

    /**
     * Open periods are never deleted, however old their start.
     */
    @Modifying
    @Query("delete from DiagnosticLicenseCpuExceedanceEntity e where e.endTimestamp is not null and e.endTimestamp < :cutoff")
    int deleteClosedOlderThan(@Param("cutoff") LocalDateTime cutoff);
}
