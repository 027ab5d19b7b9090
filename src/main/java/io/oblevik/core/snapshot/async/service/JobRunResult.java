package io.oblevik.core.snapshot.async.service;

/**
 * Outcome of an attempt to run an async snapshot import job.
 */
public enum JobRunResult {
    /**
     * Each run attempt reports exactly one of these outcomes.
     */
    EXECUTED,
    LOCK_UNAVAILABLE,
    INVALID_STATE
}
