package io.oblevik.core.domain.snapshot.lock;

/**
 * Persisted by name in OblevikLock.type; renaming a constant breaks stored rows.
 */
public enum OblevikLockType {
    IMPORT_SNAPSHOT
}
