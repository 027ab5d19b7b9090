/*
 * Maps one row of DIAGNOSTIC_THREAD_STATE_SNAPSHOT, which stores every thread of one instance at
 * one moment as a single JSON text in a LOB column rather than one row per thread.
 */
package io.oblevik.core.diagnostic.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "DIAGNOSTIC_THREAD_STATE_SNAPSHOT")
@Getter
@Setter
@NoArgsConstructor
public class DiagnosticThreadStateSnapshotEntity {

    @Id
    @Column(name = "id", nullable = false)
    private long id;

    /**
     * The column is limited to 36 characters, so a longer instance id will not fit.
     */
    @Column(name = "instance_id", nullable = false, length = 36)
    private String instanceId;

    @Column(name = "create_date", nullable = false)
    private LocalDateTime createDate;

    @Lob
    @Column(name = "threads_json", nullable = false)
    private String threadsJson;
}
