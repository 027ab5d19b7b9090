/*
 * Integration tests for queued snapshot imports, for the per-user import lock and for the recovery
 * of jobs left behind by a silent node. `queue` stores a job with its zip bytes and options;
 * `awaitFinished` then runs the poller job by hand until the stored job reaches DONE or FAILED, so
 * the tests never wait on a scheduler. The orphan test makes a job look abandoned by claiming it
 * under a made-up node name, taking the owner's lock and writing an old heartbeat into the job
 * table before running the recovery job once. Several tests release or check locks at the end
 * because the lock is held per user name.
 */
package io.oblevik.jobs.snapshot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.async.domain.AsyncSnapshotImportJobStatus;
import io.oblevik.core.snapshot.async.dto.AsyncSnapshotImportJobDto;
import io.oblevik.core.snapshot.async.dto.NewAsyncSnapshotImportJobDto;
import io.oblevik.core.snapshot.async.job.AsyncSnapshotImportOrphanRecoveryJob;
import io.oblevik.core.snapshot.async.job.AsyncSnapshotImportPollerJob;
import io.oblevik.core.snapshot.async.service.AsyncSnapshotImportService;
import io.oblevik.core.snapshot.lock.ImportSnapshotLockService;
import io.oblevik.core.snapshot.lock.ImportSnapshotLockedException;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * S7 (queue an async snapshot import, the per-user import lock) and B6 (the poller runs queued
 * jobs, the orphan recovery requeues jobs of a silent instance).
 */
class SnapshotAsyncImportJobTest extends SnapshotJobSupport {

    @Autowired AsyncSnapshotImportService asyncImportService;
    @Autowired AsyncSnapshotImportPollerJob pollerJob;
    @Autowired AsyncSnapshotImportOrphanRecoveryJob orphanRecoveryJob;
    @Autowired ImportSnapshotLockService lockService;
    @Autowired JdbcTemplate jdbcTemplate;

    /**
     * The file name is always "snapshot.zip", the declared size is the byte length, and the
     * payload is read from memory.
     */
    private AsyncSnapshotImportJobDto queue(String owner, String profile, String options, byte[] zip) {
        return asyncImportService.create(new NewAsyncSnapshotImportJobDto(owner, "snapshot.zip", zip.length, profile, options),
                new ByteArrayInputStream(zip));
    }

    /**
     * Polls every 500 ms for up to 60 s and runs the poller at each poll; a timeout fails the
     * test, and a missing job throws from `orElseThrow`. The job is read again after the wait so
     * the caller gets its final state.
     */
    private AsyncSnapshotImportJobDto awaitFinished(int id) {
        Awaitility.await().atMost(Duration.ofSeconds(60)).pollInterval(Duration.ofMillis(500)).until(() -> {
            pollerJob.run();
            var status = asyncImportService.findById(id).orElseThrow().status();
            return status == AsyncSnapshotImportJobStatus.DONE || status == AsyncSnapshotImportJobStatus.FAILED;
        });
        return asyncImportService.findById(id).orElseThrow();
    }

    @Test
    void queuedSnapshotIsImportedByThePoller() throws Exception {
        signIn("snp_async", "SNPCPROF");
        createFunction("snpcFun", "SNPCPROF", "return a * 2;");
        publish();
        awaitHeads(List.of(), List.of("snpcFun"));
        // Exported with the prefix "snpc" and retokened to "snpd", so snpcFun arrives in SNPDPROF
        // as snpdFun, a code that does not exist there yet.
        Path zip = retoken(export("SNPCPROF", "snpc", SnapshotElement.FUNCTION, SnapshotElement.PROFILE), "snpc", "snpd");

        // The options JSON turns autocommit on, so the imported function is published without a
        // manual step.
        AsyncSnapshotImportJobDto queued = queue("snp_async", "SNPDPROF", "{\"autocommit\": true}", Files.readAllBytes(zip));
        assertThat(queued.status()).isEqualTo(AsyncSnapshotImportJobStatus.QUEUED);
        assertThat(asyncImportService.findAll()).extracting(AsyncSnapshotImportJobDto::id).contains(queued.id());

        AsyncSnapshotImportJobDto done = awaitFinished(queued.id());
        assertThat(done.status()).as(done.errorMessage()).isEqualTo(AsyncSnapshotImportJobStatus.DONE);
        assertThat(done.importHistoryId()).isNotNull().isPositive();
        // Once the job is DONE its stored payload is empty and the owner's import lock is
        // released.
        assertThat(asyncImportService.loadPayload(queued.id())).isEmpty();
        assertThat(lockService.isLocked("snp_async")).isFalse();
        // Published heads show up asynchronously, so the test waits for the imported function.
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() -> functionHeadExists("snpdFun"));
    }

    @Test
    void brokenPayloadOrOptionsMarkTheJobFailed() {
        signIn("snp_async_bad", null);
        // Two owners, so the two jobs do not meet each other's import lock; both payloads are
        // plain text, and the second job also gets malformed options JSON.
        AsyncSnapshotImportJobDto notZip = queue("snp_async_bad1", "SNPCPROF", null, "not a zip".getBytes());
        AsyncSnapshotImportJobDto badOptions = queue("snp_async_bad2", "SNPCPROF", "{autocommit", "not a zip".getBytes());

        // Malformed options fail the job with a message that starts with "Invalid importOptions
        // JSON".
        AsyncSnapshotImportJobDto failed = awaitFinished(badOptions.id());
        assertThat(failed.status()).isEqualTo(AsyncSnapshotImportJobStatus.FAILED);
        assertThat(failed.errorMessage()).startsWith("Invalid importOptions JSON");
        // a payload that is no zip still runs: the import reports its error in the history
        AsyncSnapshotImportJobDto ran = awaitFinished(notZip.id());
        assertThat(ran.status()).isEqualTo(AsyncSnapshotImportJobStatus.DONE);
        assertThat(ran.importHistoryId()).isNotNull();
        assertThat(lockService.isLocked("snp_async_bad1")).isFalse();
    }

    @Test
    void importLockAllowsOneImportPerUser() {
        // A second acquire by the same user fails even for another file name. After release the
        // user can import again, and the final release leaves no lock behind for other tests.
        lockService.acquire("first.zip", "snp_lock");
        assertThatThrownBy(() -> lockService.acquire("second.zip", "snp_lock"))
                .isInstanceOf(ImportSnapshotLockedException.class);
        assertThat(lockService.isLocked("snp_lock")).isTrue();
        lockService.release("snp_lock");
        assertThat(lockService.isLocked("snp_lock")).isFalse();
        lockService.acquire("second.zip", "snp_lock");
        lockService.release("snp_lock");
    }

    @Test
    void orphanRecoveryRequeuesJobOfSilentInstanceAndFreesItsLock() {
        AsyncSnapshotImportJobDto job = queue("snp_orphan", "SNPCPROF", null, "not a zip".getBytes());
        // a node claims the job, takes the owner's lock and then stops sending heartbeats
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() -> asyncImportService.tryClaim(job.id(), "dead-node"));
        // The lock is taken as the claiming node would take it.
        lockService.acquire("snapshot.zip", "snp_orphan");
        // The heartbeat is set ten minutes back directly in the table, so the recovery job sees
        // the node as silent.
        jdbcTemplate.update("UPDATE ASYNC_SNAPSHOT_IMPORT_JOB SET last_heartbeat = ? WHERE id = ?",
                Timestamp.valueOf(LocalDateTime.now().minusMinutes(10)), job.id());

        // Runs the recovery once, synchronously, before anything is asserted.
        orphanRecoveryJob.run();

        AsyncSnapshotImportJobDto recovered = asyncImportService.findById(job.id()).orElseThrow();
        // After recovery the job no longer belongs to dead-node and the owner's lock is free.
        assertThat(recovered.instanceId()).isNotEqualTo("dead-node");
        assertThat(lockService.isLocked("snp_orphan")).isFalse();
        // requeued, the poller runs it again
        assertThat(awaitFinished(job.id()).status()).isEqualTo(AsyncSnapshotImportJobStatus.DONE);
    }
}
