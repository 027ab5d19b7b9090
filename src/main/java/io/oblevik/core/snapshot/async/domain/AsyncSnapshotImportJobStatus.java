/*
 * Lifecycle states of an async import job, persisted by name.
 */
package io.oblevik.core.snapshot.async.domain;

public enum AsyncSnapshotImportJobStatus {
    QUEUED,
    RUNNING,
    DONE,
    FAILED
}
