/*
 * Maps one row of the DIAGNOSTIC_RUNTIME_METRIC table, a single sample of process, memory, thread,
 * garbage collection and uptime figures for one instance at one timestamp. Lombok generates the
 * getters, the setters and the public no-argument constructor that JPA needs to build instances
 * when it loads rows. Each field maps one-to-one onto a column of the same snake_case name, and
 * every column is declared not-null.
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
@Table(name = "DIAGNOSTIC_RUNTIME_METRIC")
@Getter
@Setter
@NoArgsConstructor
public class DiagnosticRuntimeMetricEntity {

    /**
     * The key is a primitive long with no generation strategy, so it defaults to 0 and the caller
     * must set a distinct id before persisting, or rows will collide on the key.
     */
    @Id
    @Column(name = "id", nullable = false)
    private long id;

    @Column(name = "instance_id", nullable = false)
    private String instanceId;

    /**
     * A LocalDateTime carries no zone or offset, so writers and readers must agree on which zone
     * the sample time is in.
     */
    @Column(name = "timestamp", nullable = false)
    private LocalDateTime timestamp;

    @Column(name = "cpu_process_load", nullable = false)
    private double cpuProcessLoad;

    @Column(name = "cpu_system_load", nullable = false)
    private double cpuSystemLoad;

    @Column(name = "system_load_average", nullable = false)
    private double systemLoadAverage;

    /**
     * Byte counts are stored in a long because an int would overflow at about 2 GiB of memory.
     */
    @Column(name = "heap_used_bytes", nullable = false)
    private long heapUsedBytes;

    @Column(name = "heap_max_bytes", nullable = false)
    private long heapMaxBytes;

    @Column(name = "non_heap_used_bytes", nullable = false)
    private long nonHeapUsedBytes;

    @Column(name = "mem_pool_eden_bytes", nullable = false)
    private long memPoolEdenBytes;

    @Column(name = "mem_pool_survivor_bytes", nullable = false)
    private long memPoolSurvivorBytes;

    @Column(name = "mem_pool_old_gen_bytes", nullable = false)
    private long memPoolOldGenBytes;

    @Column(name = "mem_pool_metaspace_bytes", nullable = false)
    private long memPoolMetaspaceBytes;

    @Column(name = "committed_virtual_memory_bytes", nullable = false)
    private long committedVirtualMemoryBytes;

    @Column(name = "system_free_memory_bytes", nullable = false)
    private long systemFreeMemoryBytes;

    @Column(name = "system_total_memory_bytes", nullable = false)
    private long systemTotalMemoryBytes;

    /**
     * The thread counts use int while the garbage collection counters below use long.
     */
    @Column(name = "thread_count", nullable = false)
    private int threadCount;

    @Column(name = "peak_thread_count", nullable = false)
    private int peakThreadCount;

    @Column(name = "daemon_thread_count", nullable = false)
    private int daemonThreadCount;

    @Column(name = "gc_young_count", nullable = false)
    private long gcYoungCount;

    @Column(name = "gc_young_time_ms", nullable = false)
    private long gcYoungTimeMs;

    @Column(name = "gc_old_count", nullable = false)
    private long gcOldCount;

    @Column(name = "gc_old_time_ms", nullable = false)
    private long gcOldTimeMs;

    @Column(name = "jvm_uptime_ms", nullable = false)
    private long jvmUptimeMs;
}
