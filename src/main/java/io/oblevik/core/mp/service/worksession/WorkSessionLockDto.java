/*
 * Immutable holder of a work session id, a server id and the date the lock was acquired.
 */
package io.oblevik.core.mp.service.worksession;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class WorkSessionLockDto {
    private final int workSessionId;
    private final String serverId;
    private final LocalDateTime acquireLockDate;
}
