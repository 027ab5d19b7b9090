/*
 * Every few seconds, picks up queued import jobs and runs them on one fixed-size worker pool
 * shared by all ticks. Each tick requests no more jobs than there are idle workers, keeps one job
 * per owner, then claims each job in the store under this instance's id. Only a won claim leads to
 * submission to the pool, where the executor service runs the job and its outcome is logged. When
 * the bean is destroyed the pool is stopped, interrupting running imports.
 */
package io.oblevik.core.snapshot.async.job;

import io.oblevik.core.mp.service.job.AbstractJob;
import io.oblevik.core.snapshot.async.dto.AsyncSnapshotImportJobDto;
import io.oblevik.core.snapshot.async.service.AsyncSnapshotImportExecutorService;
import io.oblevik.core.snapshot.async.service.AsyncSnapshotImportService;
import io.oblevik.core.snapshot.async.service.JobRunResult;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class AsyncSnapshotImportPollerJob extends AbstractJob {

    /**
     * A UUID string is 36 characters, so the substring keeps all of it; it identifies this
     * instance when claiming and is passed to runJob.
     */
    private final String instanceId = UUID.randomUUID().toString().substring(0, 36);
    private final AsyncSnapshotImportService service;
    private final AsyncSnapshotImportExecutorService executorService;
    private final int batchSize;
    private final ThreadPoolExecutor jobExecutor;

    public AsyncSnapshotImportPollerJob(
            AsyncSnapshotImportService service,
            AsyncSnapshotImportExecutorService executorService,
            @Value("${oblevik.studio.snapshot.async.poll.batch-size:3}") int batchSize,
            @Value("${oblevik.studio.snapshot.async.poll.max-concurrent-jobs:6}") int maxConcurrentJobs) {
        this.service = service;
        this.executorService = executorService;
        this.batchSize = batchSize;
        this.jobExecutor = getJobExecutor(maxConcurrentJobs);
    }

    @Scheduled(
            fixedDelayString = "${oblevik.studio.snapshot.async.poll.interval-ms:5000}",
            initialDelayString = "${oblevik.studio.snapshot.async.poll.initial-delay-ms:10000}")
    public void run() {
        onRun();
    }

    @PreDestroy
    public void shutdown() {
        jobExecutor.shutdownNow();
    }

    @Override
    protected void doRun() {
        // getActiveCount is an estimate, so this is approximate; with 6 workers and 4 busy there
        // are 2 free slots, and with batch size 3 only 2 jobs are requested.
        int freeSlots = jobExecutor.getMaximumPoolSize() - jobExecutor.getActiveCount();
        if (freeSlots <= 0) {
            log.debug("Async import pool full ({} active), skipping tick", jobExecutor.getActiveCount());
            return;
        }

        // Keeps the first job per owner in fetched order, so one tick never dispatches two jobs
        // for the same owner, which would contend for that owner's import lock; the others remain
        // unclaimed for later ticks.
        List<AsyncSnapshotImportJobDto> batch = deduplicateByOwner(
                service.findQueuedBatch(Math.min(batchSize, freeSlots)));

        if (batch.isEmpty()) {
            log.debug("Async import poll: no queued jobs");
            return;
        }

        log.info("Async import poll: {} queued job(s) visible, {} free slot(s)", batch.size(), freeSlots);
        batch.forEach(this::dispatchJob);
    }

    private void dispatchJob(AsyncSnapshotImportJobDto job) {
        int jobId = job.id();
        // A lost claim means another poller already took the job, so it is skipped instead of
        // being run twice.
        if (!service.tryClaim(jobId, instanceId)) {
            log.info("Async import claim lost for job {} (another instance won the race)", jobId);
            return;
        }
        log.info("Async import claim acquired for job {} by instance {}", jobId, instanceId);
        String fileName = job.fileName();
        // The worker thread runs the whole job and logs its result; tasks beyond the idle workers
        // wait in the pool's queue.
        jobExecutor.submit(() -> logResult(jobId, fileName, executorService.runJob(jobId, instanceId)));
    }

    private void logResult(int jobId, String fileName, JobRunResult result) {
        switch (result) {
            case EXECUTED -> log.info("Async import job {} executed (file={})", jobId, fileName);
            case LOCK_UNAVAILABLE -> log.info("Async import job {} returned to queue (user import lock busy) (file={})", jobId, fileName);
            case INVALID_STATE -> log.warn("Async import job {} skipped due to invalid state after claim (file={})", jobId, fileName);
            // Any other result is not logged here.
            default -> {
            }
        }
    }

    private static @NonNull ThreadPoolExecutor getJobExecutor(int maxConcurrentJobs) {
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, and the cast lets doRun read
        // the pool size and active count.
        return (ThreadPoolExecutor) Executors.newFixedThreadPool(maxConcurrentJobs, r -> {
            Thread t = new Thread(r, "async-import-worker");
            // Daemon workers do not keep the JVM alive at shutdown.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * LinkedHashMap keeps first-seen order, and putIfAbsent ignores later jobs of an owner already
     * present.
     */
    private static List<AsyncSnapshotImportJobDto> deduplicateByOwner(List<AsyncSnapshotImportJobDto> jobs) {
        var byOwner = new LinkedHashMap<String, AsyncSnapshotImportJobDto>();
        for (AsyncSnapshotImportJobDto job : jobs) {
            byOwner.putIfAbsent(job.ownerUsername(), job);
        }
        return new ArrayList<>(byOwner.values());
    }
}
