/*
 * Deletes diagnostic rows older than a cutoff from five tables, one after another. Runtime
 * metrics, call-stack reports and thread state snapshots use day counts from configuration and are
 * skipped when the count is zero or negative. CPU usage rows and license CPU exceedance rows use a
 * fixed 13 months. Each step computes its cutoff from the JVM's local clock at that moment, runs
 * its bulk delete in a fresh transaction, and logs either the deleted count or the failure.
 */
package io.oblevik.core.diagnostic.job;

import io.oblevik.common.configuration.DiagnosticRetentionProperties;
import io.oblevik.core.diagnostic.dao.DiagnosticCallStackReportRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticCpuUsageRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticLicenseCpuExceedanceRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticRuntimeMetricRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticThreadStateSnapshotRepository;

import java.time.LocalDateTime;
import java.util.function.IntSupplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@RequiredArgsConstructor
@Slf4j
public class DiagnosticRetentionService {
    /**
     * Fixed rather than read from configuration, so the day-based properties never change it.
     */
    private static final int CPU_USAGE_RETENTION_MONTHS = 13;
    private static final int LICENSE_CPU_EXCEEDANCE_RETENTION_MONTHS = 13;

    private final DiagnosticRuntimeMetricRepository runtimeMetricRepository;
    private final DiagnosticCallStackReportRepository callStackReportRepository;
    private final DiagnosticCpuUsageRepository cpuUsageRepository;
    private final DiagnosticLicenseCpuExceedanceRepository licenseCpuExceedanceRepository;
    private final DiagnosticThreadStateSnapshotRepository threadStateSnapshotRepository;
    private final DiagnosticRetentionProperties properties;
    private final PlatformTransactionManager transactionManager;

    /**
     * Each delete runs in its own transaction. Each step catches its own RuntimeException, so a
     * failing table is logged and the remaining tables are still attempted.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void applyRetention() {
        // NOT_SUPPORTED suspends any caller transaction, so each template below finds none to join
        // and an earlier step's commit is not undone by a later step's failure.
        applyMetricsRetention();
        applyCallStackRetention();
        applyCpuUsageRetention();
        applyLicenseCpuExceedanceRetention();
        applyThreadStateSnapshotRetention();
    }

    /**
     * The bulk deletes need a transaction; each gets its own, so one failure rolls back only itself.
     */
    private int inOwnTransaction(IntSupplier delete) {
        // A new template per call uses default settings (REQUIRED propagation); a RuntimeException
        // from the delete rolls that transaction back and is rethrown to the calling step's catch.
        // The lambda's int is boxed and then unboxed, so the value returned is the delete count.
        return new TransactionTemplate(transactionManager).execute(status -> delete.getAsInt());
    }

    private void applyMetricsRetention() {
        int days = properties.getMetricsRetentionDays();
        // Zero or less turns this table's pruning off entirely; with 30 the cutoff is exactly 30
        // days before now, down to the nanosecond, not midnight.
        if (days <= 0) {
            return;
        }
        LocalDateTime cutoff = LocalDateTime.now().minusDays(days);
        try {
            int deleted = inOwnTransaction(() -> runtimeMetricRepository.deleteOlderThan(cutoff));
            log.info("Diagnostic retention: deleted {} runtime metric row(s) older than {}", deleted, cutoff);
        } catch (RuntimeException e) {
            log.error("Diagnostic retention: failed to delete runtime metrics older than {}: {}",
                    cutoff, e.getMessage(), e);
        }
    }

    private void applyCallStackRetention() {
        int days = properties.getCallStackRetentionDays();
        if (days <= 0) {
            return;
        }
        LocalDateTime cutoff = LocalDateTime.now().minusDays(days);
        try {
            int deleted = inOwnTransaction(() -> callStackReportRepository.deleteOlderThan(cutoff));
            log.info("Diagnostic retention: deleted {} call-stack report row(s) older than {}", deleted, cutoff);
        } catch (RuntimeException e) {
            log.error("Diagnostic retention: failed to delete call-stack reports older than {}: {}",
                    cutoff, e.getMessage(), e);
        }
    }

    private void applyCpuUsageRetention() {
        // minusMonths clamps to the last valid day of the target month, so the 31st moved back 13
        // months into a 30-day month lands on the 30th.
        LocalDateTime cutoff = LocalDateTime.now().minusMonths(CPU_USAGE_RETENTION_MONTHS);
        try {
            int deleted = inOwnTransaction(() -> cpuUsageRepository.deleteOlderThan(cutoff));
            log.info("Diagnostic retention: deleted {} CPU usage row(s) older than {}", deleted, cutoff);
        } catch (RuntimeException e) {
            log.error("Diagnostic retention: failed to delete CPU usage rows older than {}: {}",
                    cutoff, e.getMessage(), e);
        }
    }

    private void applyLicenseCpuExceedanceRetention() {
        LocalDateTime cutoff = LocalDateTime.now().minusMonths(LICENSE_CPU_EXCEEDANCE_RETENTION_MONTHS);
        try {
            // Uses the closed-episode delete; the log below reports the cutoff against
            // end_timestamp.
            int deleted = inOwnTransaction(() -> licenseCpuExceedanceRepository.deleteClosedOlderThan(cutoff));
            log.info("Diagnostic retention: deleted {} license CPU exceedance row(s) with end_timestamp older than {}",
                    deleted, cutoff);
        } catch (RuntimeException e) {
            log.error("Diagnostic retention: failed to delete license CPU exceedance rows older than {}: {}",
                    cutoff, e.getMessage(), e);
        }
    }

    private void applyThreadStateSnapshotRetention() {
        // Same rule as the other day-based steps: zero or negative skips this table.
        int days = properties.getThreadStateSnapshotRetentionDays();
        if (days <= 0) {
            return;
        }
        LocalDateTime cutoff = LocalDateTime.now().minusDays(days);
        try {
            int deleted = inOwnTransaction(() -> threadStateSnapshotRepository.deleteOlderThan(cutoff));
            log.info("Diagnostic retention: deleted {} thread state snapshot row(s) older than {}", deleted, cutoff);
        } catch (RuntimeException e) {
            log.error("Diagnostic retention: failed to delete thread state snapshots older than {}: {}",
                    cutoff, e.getMessage(), e);
        }
    }
}
