/*
 * Periodically finds import jobs the service reports as stuck past a configurable age and asks the
 * service to rescue each one. One cutoff time is computed per run and used both to list candidates
 * and to rescue each of them, so a job that changed in between is not reset. After a successful
 * rescue the owner's import lock is released. A failed release is only logged.
 */
package io.oblevik.core.snapshot.async.job;

import io.oblevik.core.mp.service.job.AbstractJob;
import io.oblevik.core.snapshot.async.dto.AsyncSnapshotImportJobDto;
import io.oblevik.core.snapshot.async.service.AsyncSnapshotImportService;
import io.oblevik.core.snapshot.lock.ImportSnapshotLockService;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class AsyncSnapshotImportOrphanRecoveryJob extends AbstractJob {

    private final AsyncSnapshotImportService service;
    private final ImportSnapshotLockService importSnapshotLockService;
    /**
     * Minutes subtracted from the current time to form the cutoff; the default is 5.
     */
    private final int orphanThresholdMinutes;

    public AsyncSnapshotImportOrphanRecoveryJob(
            AsyncSnapshotImportService service,
            ImportSnapshotLockService importSnapshotLockService,
            @Value("${oblevik.studio.snapshot.async.orphan.threshold-minutes:5}") int orphanThresholdMinutes) {
        this.service = service;
        this.importSnapshotLockService = importSnapshotLockService;
        this.orphanThresholdMinutes = orphanThresholdMinutes;
    }

    @Scheduled(
            fixedDelayString = "${oblevik.studio.snapshot.async.orphan.interval-ms:60000}",
            initialDelayString = "${oblevik.studio.snapshot.async.orphan.initial-delay-ms:60000}")
    public void run() {
        onRun();
    }

    @Override
    protected void doRun() {
        // With the default of 5, the cutoff is five minutes before this run, and the same value is
        // reused for every job in the run.
        LocalDateTime stuckBefore = LocalDateTime.now().minusMinutes(orphanThresholdMinutes);
        List<AsyncSnapshotImportJobDto> orphaned = service.findOrphanedJobs(stuckBefore);

        if (orphaned.isEmpty()) {
            log.debug("Orphan recovery: no orphaned jobs found");
            return;
        }

        log.info("Orphan recovery: {} orphaned job(s) found", orphaned.size());
        orphaned.forEach(job -> recoverJob(job, stuckBefore));
    }

    private void recoverJob(AsyncSnapshotImportJobDto job, LocalDateTime stuckBefore) {
        // A false result means another instance already updated the job, as the log below says; in
        // that case the lock is left alone.
        boolean rescued = service.tryRescueOrphanedJob(job.id(), stuckBefore);
        if (!rescued) {
            log.debug("Orphan recovery: job {} no longer orphaned (already updated by another instance)", job.id());
            return;
        }
        releaseLock(job);
        log.info("Orphan recovery: job {} (owner={}, fileName={}) reset to QUEUED after orphan threshold exceeded",
                job.id(), job.ownerUsername(), job.fileName());
    }

    private void releaseLock(AsyncSnapshotImportJobDto job) {
        try {
            importSnapshotLockService.release(job.ownerUsername());
        } catch (Exception e) {
            // Caught per job so that one failed release does not stop recovery of the rest of the
            // list.
            log.warn("Orphan recovery: failed to release lock for user {} (job {})", job.ownerUsername(), job.id(), e);
        }
    }
}
