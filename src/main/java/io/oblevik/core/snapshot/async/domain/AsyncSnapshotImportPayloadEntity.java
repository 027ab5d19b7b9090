/*
 * Holds the uploaded snapshot bytes for an import job, one row per job, sharing its primary key
 * with the job row.
 */
package io.oblevik.core.snapshot.async.domain;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "ASYNC_SNAPSHOT_IMPORT_PAYLOAD")
public class AsyncSnapshotImportPayloadEntity {

    /**
     * Not generated; the caller must set it to the owning job's id.
     */
    @Id
    @Column(name = "job_id", nullable = false)
    private int jobId;

    /**
     * Requests lazy fetching so that loading the row need not pull the blob.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "payload", nullable = false)
    private byte[] payload;
}
