/*
 * JPA mapping of one async snapshot import job row. It records who submitted the job, which file
 * and options it carries, its lifecycle status, and which JVM instance holds it together with that
 * holder's last heartbeat. The uploaded bytes live separately in the payload table under the same
 * id. The repository's conditional updates compare against status, instanceId and lastHeartbeat.
 */
package io.oblevik.core.snapshot.async.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "ASYNC_SNAPSHOT_IMPORT_JOB")
public class AsyncSnapshotImportJobEntity {

    /**
     * The id comes from the SEQ_ASYNC_SNAPSHOT_IMPORT_JOB sequence; as a primitive int it reads 0
     * until the entity is persisted.
     */
    @Id
    @SequenceGenerator(
            name = "async_snapshot_import_job_id_generator",
            sequenceName = "SEQ_ASYNC_SNAPSHOT_IMPORT_JOB")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "async_snapshot_import_job_id_generator")
    @Column(name = "id", nullable = false)
    private int id;

    /**
     * Stored as the constant's name in a 20-character column, so renaming a constant leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private AsyncSnapshotImportJobStatus status;

    @Column(name = "owner_username", nullable = false, length = 255)
    private String ownerUsername;

    @Column(name = "file_name", nullable = false, length = 255)
    private String fileName;

    @Column(name = "file_size", nullable = false)
    private long fileSize;

    /** Identifier of the JVM instance that has claimed this job for execution (null when QUEUED). */
    @Column(name = "instance_id", length = 255)
    private String instanceId;

    /** Last timestamp at which the owning JVM refreshed this job's claim. Null when QUEUED. */
    @Column(name = "last_heartbeat")
    private LocalDateTime lastHeartbeat;

    /**
     * A clob column, so long error texts are not cut to a fixed length.
     */
    @Column(name = "error_message", columnDefinition = "clob")
    private String errorMessage;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    @Column(name = "profile_code", length = 255)
    private String profileCode;

    @Column(name = "import_options", columnDefinition = "clob")
    private String importOptions;

    /**
     * Integer rather than int so it can stay null until an import history record is linked.
     */
    @Column(name = "import_history_id")
    private Integer importHistoryId;
}
