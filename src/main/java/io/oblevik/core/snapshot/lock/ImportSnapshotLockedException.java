/*
 * Unchecked exception that `acquire` throws when the user already holds an import lock.
 */
package io.oblevik.core.snapshot.lock;

public class ImportSnapshotLockedException extends RuntimeException{
    public ImportSnapshotLockedException(String message) {
        super(message);
    }

}
