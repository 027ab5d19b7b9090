/*
 * Immutable snapshot of one import lock row: who holds it, the normalized file path, which
 * instance took it and when.
 */
package io.oblevik.core.snapshot.lock;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ImportSnapshotLockDto {
    @Getter
    private final String username;
    @Getter
    private final String description;
    @Getter
    private final String serverId;
    @Getter
    private final LocalDateTime acquireLockDate;
}
