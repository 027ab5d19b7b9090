/*
 * Stores async snapshot import jobs and their binary payloads, and moves jobs between QUEUED and
 * RUNNING through conditional repository updates. create saves the job row as QUEUED and inserts
 * its payload in one transaction. The worker-side methods work on that row by id: findQueuedBatch
 * selects candidates, tryClaim, updateHeartbeat and releaseClaim act for an instance id, and
 * updateStatus and updateImportHistoryId record the outcome. The payload is written with plain
 * JDBC and read back into a temporary file that is deleted when its stream is closed.
 * findOrphanedJobs and tryRescueOrphanedJob return RUNNING jobs older than a cutoff to QUEUED.
 */
package io.oblevik.core.snapshot.async.service;

import io.oblevik.core.snapshot.async.dao.AsyncSnapshotImportJobRepository;
import io.oblevik.core.snapshot.async.dao.AsyncSnapshotImportPayloadRepository;
import io.oblevik.core.snapshot.async.domain.AsyncSnapshotImportJobEntity;
import io.oblevik.core.snapshot.async.domain.AsyncSnapshotImportJobStatus;
import io.oblevik.core.snapshot.async.dto.AsyncSnapshotImportJobDto;
import io.oblevik.core.snapshot.async.dto.NewAsyncSnapshotImportJobDto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AsyncSnapshotImportService {

    private final AsyncSnapshotImportJobRepository jobRepository;
    private final AsyncSnapshotImportPayloadRepository payloadRepository;
    /**
     * Used for raw SQL on the payload table, so the binary column is written from a stream and
     * read back as a stream.
     */
    private final JdbcTemplate jdbcTemplate;

    @Transactional
    public AsyncSnapshotImportJobDto create(NewAsyncSnapshotImportJobDto input, InputStream payload) {
        // saveAndFlush makes the generated id available for the payload row's job_id. A failing
        // payload insert throws out of this transactional method and rolls back the job insert as
        // well.
        var savedJob = saveJob(input);
        savePayload(savedJob.getId(), input.fileSize(), payload);
        return toDto(savedJob);
    }

    @Transactional
    public void updateStatus(int id, AsyncSnapshotImportJobStatus status, String errorMessage) {
        // A missing id throws IllegalStateException. errorMessage is replaced even when null, so
        // passing null clears an earlier message.
        var entity = jobRepository.findById(id)
            .orElseThrow(() -> new IllegalStateException("Async import job " + id + " not found"));
        entity.setStatus(status);
        entity.setErrorMessage(errorMessage);
        entity.setUpdatedAt(LocalDateTime.now());
        jobRepository.save(entity);
    }

    @Transactional(readOnly = true)
    public Optional<AsyncSnapshotImportJobDto> findById(int id) {
        return jobRepository.findById(id).map(this::toDto);
    }

    @Transactional(readOnly = true)
    public List<AsyncSnapshotImportJobDto> findAll() {
        return jobRepository.findAll().stream().map(this::toDto).toList();
    }

    @Transactional(readOnly = true)
    public List<AsyncSnapshotImportJobDto> findQueuedBatch(int limit) {
        // PageRequest.of(0, limit) asks for the first page of at most limit rows. A limit below 1
        // makes PageRequest throw IllegalArgumentException.
        return jobRepository
            .findQueuedExcludingUsersWithRunningJobs(
                AsyncSnapshotImportJobStatus.QUEUED,
                AsyncSnapshotImportJobStatus.RUNNING,
                PageRequest.of(0, limit))
            .stream()
            .map(this::toDto)
            .toList();
    }

    @Transactional
    public boolean tryClaim(int id, String instanceId) {
        // Returns true only when the update reports exactly one changed row. A count of 0, or any
        // other count, gives false.
        int updated = jobRepository.tryClaim(
            id, AsyncSnapshotImportJobStatus.QUEUED, AsyncSnapshotImportJobStatus.RUNNING,
            instanceId, LocalDateTime.now());
        return updated == 1;
    }

    @Transactional
    public void updateHeartbeat(int id, String instanceId) {
        // The changed-row count is ignored, so no error is raised when no row matches.
        jobRepository.updateHeartbeat(id, instanceId, LocalDateTime.now());
    }

    @Transactional
    public boolean releaseClaim(int id, String instanceId) {
        // Reverse of tryClaim, from RUNNING back to QUEUED for the given instance id, and with the
        // same exactly-one-row rule.
        int updated = jobRepository.releaseClaim(
            id, AsyncSnapshotImportJobStatus.RUNNING, AsyncSnapshotImportJobStatus.QUEUED,
            instanceId, LocalDateTime.now());
        return updated == 1;
    }

    @Transactional(readOnly = true)
    public Optional<InputStream> loadPayload(int jobId) {
        // With no matching row the extractor returns null, which becomes Optional.empty. Only the
        // first row is read. The caller must close the returned stream, because closing it removes
        // the temporary file.
        return Optional.ofNullable(
            jdbcTemplate.query(
                "SELECT payload FROM async_snapshot_import_payload WHERE job_id = ?",
                ps -> ps.setInt(1, jobId),
                (ResultSetExtractor<InputStream>) rs -> rs.next() ? copyBlobToTempFile(rs) : null));
    }

    @Transactional
    public void deletePayload(int jobId) {
        payloadRepository.deleteByJobId(jobId);
    }

    @Transactional
    public void updateImportHistoryId(int jobId, int importHistoryId) {
        jobRepository.updateImportHistoryId(jobId, importHistoryId, LocalDateTime.now());
    }

    @Transactional(readOnly = true)
    public List<AsyncSnapshotImportJobDto> findOrphanedJobs(LocalDateTime stuckBefore) {
        return jobRepository.findOrphanedJobs(
            AsyncSnapshotImportJobStatus.RUNNING, stuckBefore).stream().map(this::toDto).toList();
    }

    @Transactional
    public boolean tryRescueOrphanedJob(int id, LocalDateTime stuckBefore) {
        // Same exactly-one-row rule as tryClaim, with the cutoff passed along so the repository
        // can check it again during the update.
        int updated = jobRepository.tryRescueOrphanedJob(
            id, AsyncSnapshotImportJobStatus.RUNNING, AsyncSnapshotImportJobStatus.QUEUED,
            stuckBefore, LocalDateTime.now());
        return updated == 1;
    }

    private AsyncSnapshotImportJobEntity saveJob(NewAsyncSnapshotImportJobDto input) {
        var job = new AsyncSnapshotImportJobEntity();
        job.setOwnerUsername(input.ownerUsername());
        job.setFileName(input.fileName());
        job.setFileSize(input.fileSize());
        job.setProfileCode(input.profileCode());
        job.setImportOptions(input.importOptions());
        job.setStatus(AsyncSnapshotImportJobStatus.QUEUED);
        // createdAt and updatedAt share one timestamp, so a new job has equal values in both.
        var now = LocalDateTime.now();
        job.setCreatedAt(now);
        job.setUpdatedAt(now);
        return jobRepository.saveAndFlush(job);
    }

    /**
     * Inserts into {@code async_snapshot_import_payload} using JDBC directly, bypassing the repository.
     * The payload is streamed via {@code setBinaryStream}.
     */
    private void savePayload(int jobId, long fileSize, InputStream payload) {
        jdbcTemplate.update(
            "INSERT INTO async_snapshot_import_payload (job_id, payload) VALUES (?, ?)",
            ps -> {
                ps.setInt(1, jobId);
                // The long-length overload sends fileSize bytes from the stream. The stream is not
                // closed here, so the caller keeps ownership of it.
                ps.setBinaryStream(2, payload, fileSize);
            });
    }

    /**
     * Reads the BLOB column value and streams it into a temporary file on disk, returning a
     * {@link DeleteOnCloseInputStream} that deletes the file when closed.
     */
    private InputStream copyBlobToTempFile(ResultSet rs) {
        try {
            // The blob stream is only readable while the result set is open, so the bytes are
            // copied to disk and the caller can read them after the query ends.
            Path tmp = Files.createTempFile("oblevik-import-", ".zip");
            try (InputStream blobStream = rs.getBinaryStream(1)) {
                Files.copy(blobStream, tmp, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | SQLException | RuntimeException e) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
            return new DeleteOnCloseInputStream(Files.newInputStream(tmp), tmp);
        } catch (IOException | SQLException e) {
            // A SQLException is wrapped in an IOException, so both checked failures leave as
            // UncheckedIOException.
            throw new UncheckedIOException(e instanceof IOException ioe ? ioe : new IOException(e));
        }
    }

    /**
     * An {@link InputStream} backed by a local file that deletes the file when {@link #close()} is
     * called.
     */
    private static final class DeleteOnCloseInputStream extends FilterInputStream {
        private final Path path;

        DeleteOnCloseInputStream(InputStream in, Path path) {
            super(in);
            this.path = path;
        }

        @Override
        public void close() throws IOException {
            try {
                // The finally block deletes the file even when closing the underlying stream
                // throws.
                super.close();
            } finally {
                Files.deleteIfExists(path);
            }
        }
    }

    private AsyncSnapshotImportJobDto toDto(AsyncSnapshotImportJobEntity entity) {
        // The arguments are positional and must follow the parameter order of the DTO constructor.
        return new AsyncSnapshotImportJobDto(
            entity.getId(),
            entity.getStatus(),
            entity.getOwnerUsername(),
            entity.getFileName(),
            entity.getFileSize(),
            entity.getInstanceId(),
            entity.getLastHeartbeat(),
            entity.getErrorMessage(),
            entity.getCreatedAt(),
            entity.getUpdatedAt(),
            entity.getProfileCode(),
            entity.getImportOptions(),
            entity.getImportHistoryId()
        );
    }
}
