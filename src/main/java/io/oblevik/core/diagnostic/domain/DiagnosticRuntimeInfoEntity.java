/*
 * JPA mapping of one running instance, keyed by its instance id, with host details, vCPU count,
 * and its start and last-heartbeat times.
 */
package io.oblevik.core.diagnostic.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "DIAGNOSTIC_RUNTIME_INFO")
@Getter
@Setter
@NoArgsConstructor
public class DiagnosticRuntimeInfoEntity {
    /**
     * A natural key with no generator; call-stack reports join to this column by name.
     */
    @Id
    @Column(name = "instance_id", nullable = false)
    private String instanceId;

    @Column(name = "instance_name")
    private String instanceName;

    @Column(name = "host_ip")
    private String hostIp;

    @Column(name = "process_id")
    private String processId;

    @Column(name = "virtual_cpu_count", nullable = false)
    private int virtualCpuCount;

    /**
     * startTimestamp and lastHeartbeat are looked up by name in
     * FindDiagnosticRuntimeInfoBySpecification, so renaming either breaks its window filter.
     */
    @Column(name = "start_timestamp", nullable = false)
    private LocalDateTime startTimestamp;

    @Column(name = "last_heartbeat", nullable = false)
    private LocalDateTime lastHeartbeat;

    @Column(name = "runtime_version")
    private String runtimeVersion;
}
