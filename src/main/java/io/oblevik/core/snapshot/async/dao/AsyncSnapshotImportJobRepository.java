package io.oblevik.core.snapshot.async.dao;

import io.oblevik.core.snapshot.async.domain.AsyncSnapshotImportJobEntity;
import io.oblevik.core.snapshot.async.domain.AsyncSnapshotImportJobStatus;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AsyncSnapshotImportJobRepository extends JpaRepository<AsyncSnapshotImportJobEntity, Integer> {

    /**
     * Returns jobs with the given {@code status}, ordered by creation time (FIFO).
     */
    List<AsyncSnapshotImportJobEntity> findByStatusOrderByCreatedAtAsc(
            AsyncSnapshotImportJobStatus status, Pageable pageable);

    /**
     * Returns QUEUED jobs only for owners who currently have no RUNNING job,
     * so that at most one job per user is executed at a time.
     */
    @Query("SELECT j FROM AsyncSnapshotImportJobEntity j "
            + "WHERE j.status = :queued "
            + "AND j.ownerUsername NOT IN ("
            + "SELECT j2.ownerUsername FROM AsyncSnapshotImportJobEntity j2 "
            + "WHERE j2.status = :running"
            + ") "
            + "ORDER BY j.createdAt ASC")
    List<AsyncSnapshotImportJobEntity> findQueuedExcludingUsersWithRunningJobs(
            @Param("queued") AsyncSnapshotImportJobStatus queued,
            @Param("running") AsyncSnapshotImportJobStatus running,
            Pageable pageable);

    /**
     * Atomic claim: transitions a job from {@code expectedStatus} to {@code newStatus}
     * and stamps it with this instance's id + heartbeat, but ONLY if the row is still
     * in {@code expectedStatus}. Returns the number of rows updated:
     * <ul>
     *   <li>{@code 1} → you won the claim, start working on it</li>
     *   <li>{@code 0} → another instance claimed it first, skip</li>
     * </ul>
     * This eliminates the race condition between concurrent scheduler ticks across instances.
     */
    @Modifying
    @Query("UPDATE AsyncSnapshotImportJobEntity j "
            + "SET j.status = :newStatus, j.instanceId = :instanceId, "
            + "j.lastHeartbeat = :now, j.updatedAt = :now "
            + "WHERE j.id = :id AND j.status = :expectedStatus")
    int tryClaim(@Param("id") int id,
                 @Param("expectedStatus") AsyncSnapshotImportJobStatus expectedStatus,
                 @Param("newStatus") AsyncSnapshotImportJobStatus newStatus,
                 @Param("instanceId") String instanceId,
                 @Param("now") LocalDateTime now);

    /**
     * Releases an instance claim on a RUNNING job back to a terminal or QUEUED status,
     * clearing {@code instanceId} and {@code lastHeartbeat} in one atomic update.
     * Returns {@code 1} if this instance still owned the row and the status transition
     * succeeded, {@code 0} if ownership had already been rescued by another instance.
     */
    @Modifying
    @Query("UPDATE AsyncSnapshotImportJobEntity j "
            + "SET j.status = :newStatus, j.instanceId = null, "
            + "j.lastHeartbeat = null, j.updatedAt = :now "
            + "WHERE j.id = :id AND j.status = :expectedStatus "
            + "AND j.instanceId = :instanceId")
    int releaseClaim(@Param("id") int id,
                     @Param("expectedStatus") AsyncSnapshotImportJobStatus expectedStatus,
                     @Param("newStatus") AsyncSnapshotImportJobStatus newStatus,
                     @Param("instanceId") String instanceId,
                     @Param("now") LocalDateTime now);

    /**
     * Updates the heartbeat timestamp only if the row is owned by {@code instanceId}.
     * Prevents a zombie instance (whose owner was already rescued by another node) from
     * refreshing someone else's claim.
     */
    @Modifying
    @Query("UPDATE AsyncSnapshotImportJobEntity j "
            + "SET j.lastHeartbeat = :now WHERE j.id = :id AND j.instanceId = :instanceId")
    int updateHeartbeat(@Param("id") int id,
                        @Param("instanceId") String instanceId,
                        @Param("now") LocalDateTime now);

    /**
     * Writes the import history id whatever the job's status or owner and refreshes updatedAt.
     * lastHeartbeat is left unchanged. Returns 0 when no row has this id.
     */
    @Modifying
    @Query("UPDATE AsyncSnapshotImportJobEntity j "
            + "SET j.importHistoryId = :importHistoryId, j.updatedAt = :now WHERE j.id = :id")
    int updateImportHistoryId(@Param("id") int id,
                              @Param("importHistoryId") int importHistoryId,
                              @Param("now") LocalDateTime now);

    /**
     * Returns RUNNING jobs whose heartbeat timestamp is older than {@code stuckBefore},
     * indicating the owning JVM crashed or was shut down without marking them terminated.
     */
    @Query("SELECT j FROM AsyncSnapshotImportJobEntity j "
            + "WHERE j.status = :running AND j.lastHeartbeat < :stuckBefore")
    List<AsyncSnapshotImportJobEntity> findOrphanedJobs(
            @Param("running") AsyncSnapshotImportJobStatus running,
            @Param("stuckBefore") LocalDateTime stuckBefore);

    /**
     * Atomically rescues an orphaned RUNNING job back to QUEUED, but ONLY if it is
     * still RUNNING with a stale heartbeat (not picked up by another rescuer). Returns
     * {@code 1} if this caller won the rescue, {@code 0} otherwise.
     */
    @Modifying
    @Query("UPDATE AsyncSnapshotImportJobEntity j "
            + "SET j.status = :queued, j.instanceId = null, "
            + "j.lastHeartbeat = null, j.updatedAt = :now "
            + "WHERE j.id = :id AND j.status = :running "
            + "AND j.lastHeartbeat < :stuckBefore")
    int tryRescueOrphanedJob(@Param("id") int id,
                             @Param("running") AsyncSnapshotImportJobStatus running,
                             @Param("queued") AsyncSnapshotImportJobStatus queued,
                             @Param("stuckBefore") LocalDateTime stuckBefore,
                             @Param("now") LocalDateTime now);
}
