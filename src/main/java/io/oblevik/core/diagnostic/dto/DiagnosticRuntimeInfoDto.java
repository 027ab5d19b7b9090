/*
 * Identity and process details of one running instance, with its start time and last heartbeat.
 */
package io.oblevik.core.diagnostic.dto;

import java.time.LocalDateTime;

public record DiagnosticRuntimeInfoDto(String instanceId, String instanceName, String hostIp, String processId,
                                       int virtualCpuCount, LocalDateTime startTimestamp, LocalDateTime lastHeartbeat,
                                       String runtimeVersion) {
}
