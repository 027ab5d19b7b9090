/*
 * A thread snapshot for one instance and creation time, with each thread given as a typed entry.
 */
package io.oblevik.core.diagnostic.dto;

import java.time.LocalDateTime;
import java.util.List;

public record DiagnosticThreadStateSnapshotDto(String instanceId, LocalDateTime createDate,
                                               List<DiagnosticThreadStateSnapshotDto.ThreadEntryDto> threads) {
    /**
     * The state uses the JDK's Thread.State values.
     */
    public record ThreadEntryDto(long id, String name, Thread.State state, long cpuTimeMs, long userTimeMs) {
    }
}
