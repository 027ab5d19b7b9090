/*
 * Runs one claimed import job to completion on the caller's thread. It re-reads the job and
 * accepts only RUNNING ones, takes the owner's import lock, copies the stored payload to a temp
 * zip, runs the snapshot import under a security context built for the owner, and records DONE or
 * FAILED. While the lock is held, a heartbeat is sent every 30 seconds. The finally block stops
 * the heartbeat, releases the lock if taken and deletes the temp file. The returned value tells
 * the poller whether the job ran, went back to the queue or was skipped.
 */
package io.oblevik.core.snapshot.async.service;

import static io.oblevik.core.snapshot.async.domain.AsyncSnapshotImportJobStatus.DONE;
import static io.oblevik.core.snapshot.async.domain.AsyncSnapshotImportJobStatus.FAILED;
import static java.lang.System.currentTimeMillis;
import static java.nio.file.Files.createTempFile;

import io.oblevik.common.security.MppUserDetails;
import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.core.snapshot.SnapshotFacade;
import io.oblevik.core.snapshot.async.domain.AsyncSnapshotImportJobStatus;
import io.oblevik.core.snapshot.async.dto.AsyncSnapshotImportJobDto;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;
import io.oblevik.core.snapshot.lock.ImportSnapshotLockService;
import io.oblevik.core.snapshot.lock.ImportSnapshotLockedException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AsyncSnapshotImportExecutorService {

    /**
     * The first heartbeat fires 30 seconds after the lock is taken, then every 30 seconds.
     */
    private static final int HEARTBEAT_INTERVAL_SECONDS = 30;
    /**
     * The longest error text stored with a FAILED status; longer messages are cut to this many
     * characters.
     */
    private static final int MAX_ERROR_MESSAGE_LENGTH = 4000;

    private final AsyncSnapshotImportService asyncSnapshotImportService;
    private final ImportSnapshotLockService importSnapshotLockService;
    private final SnapshotFacade snapshotFacade;
    private final ImportOptionsParser importOptionsParser = new ImportOptionsParser();

    /**
     * Returns INVALID_STATE when the job is missing or not RUNNING, LOCK_UNAVAILABLE when the
     * owner's lock is busy and the claim was given back, and EXECUTED otherwise, including when
     * the import failed and was handled as FAILED.
     */
    public JobRunResult runJob(int jobId, String instanceId) {
        AsyncSnapshotImportJobDto job = resolveJob(jobId);
        // Checked before any scheduler is created, so this path needs no cleanup.
        if (job == null) {
            return JobRunResult.INVALID_STATE;
        }

        long startMs = currentTimeMillis();
        boolean jobStarted = false;
        boolean lockAcquired = false;
        Path tempFile = null;
        // Stays FAILED unless executeImport returns, so the duration log reports FAILED on every
        // exception path.
        AsyncSnapshotImportJobStatus finalStatus = FAILED;
        ScheduledExecutorService heartbeatScheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            lockAcquired = acquireLock(job, jobId, instanceId);
            if (!lockAcquired) {
                return JobRunResult.LOCK_UNAVAILABLE;
            }
            // Lock is now held — every step below must run inside try/finally so the lock
            // and heartbeat scheduler are always released, including on early-exit branches
            // (e.g. payload not found).
            jobStarted = true;
            scheduleHeartbeat(heartbeatScheduler, jobId, instanceId);
            tempFile = copyPayloadToTempFile(jobId);
            finalStatus = executeImport(job, jobId, tempFile);
            return JobRunResult.EXECUTED;
        } catch (Exception e) {
            onFailure(jobId, e);
            return JobRunResult.EXECUTED;
        } finally {
            // Shutting down also cancels the periodic heartbeat, so none is sent after the job
            // ends.
            heartbeatScheduler.shutdown();
            releaseLockIfAcquired(lockAcquired, job.ownerUsername(), jobId);
            deleteTempFileIfExists(tempFile, jobId);
            logDurationIfStarted(jobStarted, startMs, jobId, finalStatus);
        }
    }

    private AsyncSnapshotImportJobDto resolveJob(int jobId) {
        Optional<AsyncSnapshotImportJobDto> found = asyncSnapshotImportService.findById(jobId);
        if (found.isEmpty()) {
            log.warn("async-import jobId={} not found in DB, skipping", jobId);
            return null;
        }
        AsyncSnapshotImportJobDto job = found.get();
        // Only RUNNING jobs proceed; for any other status nothing is changed and the caller gets
        // INVALID_STATE.
        if (job.status() != AsyncSnapshotImportJobStatus.RUNNING) {
            log.warn("async-import jobId={} has status={}, expected RUNNING — skipping", jobId, job.status());
            return null;
        }
        return job;
    }

    private boolean acquireLock(AsyncSnapshotImportJobDto job, int jobId, String instanceId) {
        try {
            importSnapshotLockService.acquire(job.fileName(), job.ownerUsername());
            return true;
        } catch (ImportSnapshotLockedException e) {
            // The claim is given back before returning, so a later poll can pick the job up again.
            asyncSnapshotImportService.releaseClaim(jobId, instanceId);
            log.info("async-import jobId={} lock unavailable for user {}, returning to queue", jobId, job.ownerUsername());
            return false;
        }
    }

    private void scheduleHeartbeat(ScheduledExecutorService scheduler, int jobId, String instanceId) {
        scheduler.scheduleAtFixedRate(
                () -> {
                    // Errors are logged and not rethrown, because an exception from a
                    // scheduleAtFixedRate task would cancel all of its later runs.
                    try {
                        asyncSnapshotImportService.updateHeartbeat(jobId, instanceId);
                    } catch (Exception e) {
                        log.warn("async-import jobId={} heartbeat update failed", jobId, e);
                    }
                },
                HEARTBEAT_INTERVAL_SECONDS,
                HEARTBEAT_INTERVAL_SECONDS,
                TimeUnit.SECONDS);
    }

    /**
     * Throws when no payload is stored, and runJob's catch turns that into a FAILED status.
     */
    private Path copyPayloadToTempFile(int jobId) throws Exception {
        Optional<InputStream> payloadOpt = asyncSnapshotImportService.loadPayload(jobId);
        if (payloadOpt.isEmpty()) {
            log.warn("async-import jobId={} payload not found", jobId);
            throw new IllegalStateException("Payload not found for job " + jobId);
        }

        try (InputStream payload = payloadOpt.get()) {
            Path tempFile = createTempFile("async-import-", ".zip");
            try {
                Files.copy(payload, tempFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                // A partly written temp file is removed here, because it has not been returned yet
                // and runJob's finally could not see it.
                Files.deleteIfExists(tempFile);
                throw e;
            }
            return tempFile;
        }
    }

    /**
     * Blocks until the import finishes. On success it stores the history id when positive, removes
     * the payload, then marks the job DONE.
     */
    private AsyncSnapshotImportJobStatus executeImport(AsyncSnapshotImportJobDto job, int jobId, Path tempFile) {
        ImportConfiguration configuration = importOptionsParser.parse(job.importOptions(), tempFile);
        configuration.setOriginalFileName(job.fileName());
        SecurityContext securityContext = buildSecurityContext(job.ownerUsername());

        String profileCode = job.profileCode();
        String fullPath = tempFile.toString();

        // join waits on this worker thread and wraps a failed import in an unchecked
        // CompletionException, which runJob catches.
        SnapshotImportResult importResult = snapshotFacade.importSnapshot(configuration, securityContext, profileCode, fullPath).join();
        // A null result gives 0, and only a positive id is written, so a zero or negative id
        // leaves the job's history id unchanged.
        int historyId = importResult != null ? importResult.getImportHistoryId() : 0;
        if (historyId > 0) {
            asyncSnapshotImportService.updateImportHistoryId(jobId, historyId);
        }
        // The payload is deleted before DONE is written; if the status update throws, runJob's
        // catch records FAILED instead.
        asyncSnapshotImportService.deletePayload(jobId);
        asyncSnapshotImportService.updateStatus(jobId, DONE, null);
        return DONE;
    }

    private void onFailure(int jobId, Exception e) {
        if (e instanceof InterruptedException) {
            // Restores the interrupt flag, which is cleared when an InterruptedException is
            // thrown, so a pool shutdownNow still stops this thread's later blocking calls.
            Thread.currentThread().interrupt();
        }
        log.error("async-import jobId={} failed with {}", jobId, e.getClass().getSimpleName(), e);
        // The FAILED save swallows its own errors, so the payload delete after it still runs.
        trySaveFailedStatus(jobId, e);
        asyncSnapshotImportService.deletePayload(jobId);
    }

    private void releaseLockIfAcquired(boolean lockAcquired, String ownerUsername, int jobId) {
        // Only releases when acquire succeeded, so a lock held by another job of the same owner is
        // not released here.
        if (lockAcquired) {
            try {
                importSnapshotLockService.release(ownerUsername);
            } catch (Exception e) {
                log.error("async-import jobId={} failed to release lock for user {}", jobId, ownerUsername, e);
            }
        }
    }

    private void deleteTempFileIfExists(Path tempFile, int jobId) {
        if (tempFile != null) {
            try {
                Files.deleteIfExists(tempFile);
            } catch (Exception e) {
                log.warn("async-import jobId={} could not delete temp file {}", jobId, tempFile, e);
            }
        }
    }

    private void logDurationIfStarted(boolean jobStarted, long startMs, int jobId, AsyncSnapshotImportJobStatus finalStatus) {
        // Skipped for jobs that never got the lock, since those were only requeued.
        if (jobStarted) {
            long durationMs = currentTimeMillis() - startMs;
            log.info("async-import jobId={} finalStatus={} durationMs={}", jobId, finalStatus, durationMs);
        }
    }


    private void trySaveFailedStatus(int jobId, Exception cause) {
        try {
            // Falls back to the exception's simple class name, so a NullPointerException with no
            // message is stored as the text NullPointerException.
            String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
            asyncSnapshotImportService.updateStatus(jobId, FAILED, truncate(message));
        } catch (Exception saveEx) {
            log.error("async-import jobId={} additionally failed to persist FAILED status", jobId, saveEx);
        }
    }

    private static String truncate(String value) {
        if (value == null) {
            return null;
        }
        // For example, a 5000-character message keeps its first 4000 characters.
        return value.length() <= MAX_ERROR_MESSAGE_LENGTH ? value : value.substring(0, MAX_ERROR_MESSAGE_LENGTH);
    }

    /**
     * Builds a context whose principal carries only the owner's login, with null credentials and
     * no authorities. It is passed to the import and is not placed on this thread's holder.
     */
    private static SecurityContext buildSecurityContext(String username) {
        SystemUser systemUser = new SystemUser();
        systemUser.setLogin(username);
        MppUserDetails userDetails = MppUserDetails.createMppUserDetails(systemUser, new UserCacheEntry());
        Authentication authentication = new UsernamePasswordAuthenticationToken(userDetails, null, new ArrayList<>());
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        return context;
    }
}
