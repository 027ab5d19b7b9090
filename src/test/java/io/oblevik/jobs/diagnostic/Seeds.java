/*
 * Builds entity objects for diagnostic tests: runtime info for an engine instance, one runtime
 * metric sample for an instance, and one CPU usage sample. None of them is saved here. Only the
 * metric gets an id here, taken from a counter shared by the whole test run; the info row takes
 * its instance id from the caller.
 */
package io.oblevik.jobs.diagnostic;

import io.oblevik.core.diagnostic.domain.DiagnosticCpuUsageEntity;
import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeInfoEntity;
import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeMetricEntity;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicLong;

/** Rows the engine instances write (runtime info, metrics, CPU usage), as the monitoring views read them. */
final class Seeds {

    /**
     * The counter starts at the clock's millis, so ids drawn in a later run begin above those of
     * an earlier run as long as fewer ids were drawn than milliseconds passed. incrementAndGet
     * keeps the ids unique across threads.
     */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private Seeds() {
    }

    static long nextId() {
        return IDS.incrementAndGet();
    }

    static DiagnosticRuntimeInfoEntity instance(String id, String name, int vcpu, LocalDateTime start, LocalDateTime heartbeat) {
        DiagnosticRuntimeInfoEntity info = new DiagnosticRuntimeInfoEntity();
        info.setInstanceId(id);
        info.setInstanceName(name);
        info.setVirtualCpuCount(vcpu);
        info.setStartTimestamp(start);
        info.setLastHeartbeat(heartbeat);
        return info;
    }

    static DiagnosticRuntimeMetricEntity metric(String instanceId, LocalDateTime at, double cpuProcessLoad) {
        DiagnosticRuntimeMetricEntity m = new DiagnosticRuntimeMetricEntity();
        m.setId(nextId());
        m.setInstanceId(instanceId);
        m.setTimestamp(at);
        m.setCpuProcessLoad(cpuProcessLoad);
        // The thread count is fixed at 10, so seeded metrics differ only in instance, time and CPU
        // load.
        m.setThreadCount(10);
        return m;
    }

    static DiagnosticCpuUsageEntity cpu(LocalDateTime at, double average, double peak) {
        DiagnosticCpuUsageEntity c = new DiagnosticCpuUsageEntity();
        c.setTimestamp(at);
        c.setAverage(average);
        c.setPeak(peak);
        return c;
    }
}
