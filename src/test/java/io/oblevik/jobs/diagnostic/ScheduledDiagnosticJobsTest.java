/*
 * Runs the three scheduled diagnostic jobs directly and checks the rows they leave behind. The CPU
 * usage job folds per-instance metrics into one row per minute, the licence exceedance job writes
 * nothing when no licence verifies, and the retention job deletes rows older than their limit. A
 * scheduled run of the same job may already be under way, so two tests go through runUntil, which
 * repeats the job until the expected rows show. All rows are seeded through the repositories, and
 * the report seed reads back the runtime info saved earlier in its test.
 */
package io.oblevik.jobs.diagnostic;

import static io.oblevik.jobs.diagnostic.Seeds.cpu;
import static io.oblevik.jobs.diagnostic.Seeds.instance;
import static io.oblevik.jobs.diagnostic.Seeds.metric;
import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.JobTestSupport;
import io.oblevik.core.diagnostic.dao.DiagnosticCallStackReportRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticCpuUsageRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticLicenseCpuExceedanceRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticRuntimeInfoRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticRuntimeMetricRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticThreadStateSnapshotRepository;
import io.oblevik.core.diagnostic.domain.DiagnosticCallStackReportEntity;
import io.oblevik.core.diagnostic.domain.DiagnosticCpuUsageEntity;
import io.oblevik.core.diagnostic.domain.DiagnosticLicenseCpuExceedanceEntity;
import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeMetricEntity;
import io.oblevik.core.diagnostic.domain.DiagnosticThreadStateSnapshotEntity;
import io.oblevik.core.diagnostic.domain.LicenseCpuExceedanceSeverity;
import io.oblevik.core.diagnostic.job.DiagnosticCpuUsageJob;
import io.oblevik.core.diagnostic.job.DiagnosticRetentionJob;
import io.oblevik.core.diagnostic.job.LicenseCpuExceedanceJob;
import io.oblevik.core.license.application.services.LicenseService;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Dg3-Dg5: the scheduled diagnostic jobs, run as the scheduler runs them. */
class ScheduledDiagnosticJobsTest extends JobTestSupport {

    @Autowired
    DiagnosticCpuUsageJob cpuUsageJob;
    @Autowired
    LicenseCpuExceedanceJob exceedanceJob;
    @Autowired
    DiagnosticRetentionJob retentionJob;
    @Autowired
    LicenseService licenseService;
    @Autowired
    DiagnosticRuntimeInfoRepository infoRepository;
    @Autowired
    DiagnosticRuntimeMetricRepository metricRepository;
    @Autowired
    DiagnosticCpuUsageRepository cpuRepository;
    @Autowired
    DiagnosticLicenseCpuExceedanceRepository exceedanceRepository;
    @Autowired
    DiagnosticThreadStateSnapshotRepository snapshotRepository;
    @Autowired
    DiagnosticCallStackReportRepository reportRepository;

    /** A scheduled run of the same job may be under way: a run is skipped then, so try again. */
    private static void runUntil(Runnable job, Supplier<Boolean> done) throws InterruptedException {
        // At most 20 tries with half a second between them, about ten seconds in all; if the
        // condition never holds the method returns quietly and the test's own assertions then
        // fail.
        for (int i = 0; i < 20 && !done.get(); i++) {
            job.run();
            if (!done.get()) {
                Thread.sleep(500);
            }
        }
    }

    /**
     * Finds the folded row whose timestamp equals end; the test looks up the minute starting at m
     * under m plus one minute, so a row is stamped with the end of its minute.
     */
    private Optional<DiagnosticCpuUsageEntity> bucket(LocalDateTime end) {
        return cpuRepository.findAll().stream().filter(c -> c.getTimestamp().equals(end)).findFirst();
    }

    @Test
    void cpuUsageJobFoldsEngineMetricsIntoOneRowPerMinute() throws InterruptedException {
        // engine instances only; a studio instance is left out
        LocalDateTime minute = LocalDateTime.now().plusHours(2).truncatedTo(ChronoUnit.MINUTES);
        // Two engine instances sized 4 and one studio instance sized 8, each live from an hour
        // before the minute to an hour after it.
        infoRepository.saveAll(List.of(instance("dg3-a", "engine-a", 4, minute.minusHours(1), minute.plusHours(1)),
                instance("dg3-b", "engine-b", 4, minute.minusHours(1), minute.plusHours(1)),
                instance("dg3-studio", "studio-dg3", 8, minute.minusHours(1), minute.plusHours(1))));
        // dg3-a reports at 10, 30 and 50 seconds and again at 65, which falls into the next
        // minute; dg3-b reports once at 12 seconds and the studio once at 31.
        metricRepository.saveAll(List.of(metric("dg3-a", minute.plusSeconds(10), 0.5), metric("dg3-b", minute.plusSeconds(12), 0.25),
                metric("dg3-a", minute.plusSeconds(30), 0.5), metric("dg3-studio", minute.plusSeconds(31), 1.0),
                metric("dg3-a", minute.plusSeconds(50), 0.5), metric("dg3-a", minute.plusSeconds(65), 0.1)));

        runUntil(cpuUsageJob::run, () -> bucket(minute.plusMinutes(1)).isPresent());

        DiagnosticCpuUsageEntity row = bucket(minute.plusMinutes(1)).orElseThrow();
        // 10-second bins: 2.0 + 1.0 vCPU, 2.0, 2.0
        assertThat(row.getPeak()).isEqualTo(3.0);
        // Only the three bins that hold data count: (3.0 + 2.0 + 2.0) / 3 = 7/3, where each share
        // is scaled by the instance size, e.g. 0.5 × 4 = 2.0 for dg3-a.
        assertThat(row.getAverage()).isCloseTo(7.0 / 3, org.assertj.core.data.Offset.offset(1e-9));
        // the minute still filling is not folded yet
        assertThat(bucket(minute.plusMinutes(2))).isEmpty();
    }

    @Test
    void exceedanceJobIsRefusedWithoutAVerifiedLicence() {
        // A row for the last whole minute with high usage figures, which gives the job something
        // to judge.
        cpuRepository.save(cpu(LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusMinutes(1), 50.0, 99.0));
        long before = exceedanceRepository.count();

        exceedanceJob.run();

        // No licence verifies in this environment, so the job adds no exceedance and the count
        // stays as it was.
        assertThat(licenseService.verifyActive().getLicenseDto()).isNull();
        assertThat(exceedanceRepository.count()).isEqualTo(before);
    }

    @Test
    void retentionJobDeletesOnlyRowsPastTheirRetention() throws InterruptedException {
        LocalDateTime now = LocalDateTime.now();
        // Each table gets one young and one old row, bracketing its limit: CPU rows 2 hours
        // against 14 months, metrics 1 against 31 days, snapshots 6 against 8 days, reports 29
        // against 31 days.
        List<DiagnosticCpuUsageEntity> cpus = cpuRepository.saveAll(List.of(cpu(now.minusHours(2), 1, 1), cpu(now.minusMonths(14), 1, 1)));
        // Must be saved before report() runs, since that helper loads this runtime info by id and
        // throws if it is absent.
        infoRepository.save(instance("dg5-engine", "engine-dg5", 2, now.minusDays(40), now));
        List<DiagnosticRuntimeMetricEntity> metrics = metricRepository.saveAll(List.of(metric("dg5-engine", now.minusDays(1), 0.1),
                metric("dg5-engine", now.minusDays(31), 0.1)));
        List<DiagnosticThreadStateSnapshotEntity> snapshots = snapshotRepository.saveAll(List.of(snapshot(now.minusDays(6)), snapshot(now.minusDays(8))));
        List<DiagnosticCallStackReportEntity> reports = reportRepository.saveAll(List.of(report(now.minusDays(29)), report(now.minusDays(31))));
        // The open exceedance, with no end, is kept although it started 15 months ago, while the
        // closed one that ended 14 months ago is deleted.
        DiagnosticLicenseCpuExceedanceEntity open = exceedanceRepository.save(
                MonitoringViewsJobTest.exceedance(now.minusMonths(15), null, LicenseCpuExceedanceSeverity.CRITICAL));
        DiagnosticLicenseCpuExceedanceEntity closed = exceedanceRepository.save(
                MonitoringViewsJobTest.exceedance(now.minusMonths(15), now.minusMonths(14), LicenseCpuExceedanceSeverity.WARNING));

        // The wait checks only the old metric; the assertions below take it that the same run also
        // cleared the old rows of every other table.
        runUntil(retentionJob::run, () -> !metricRepository.existsById(metrics.get(1).getId()));

        assertThat(metricRepository.existsById(metrics.get(0).getId())).isTrue();
        assertThat(metricRepository.existsById(metrics.get(1).getId())).isFalse();
        assertThat(snapshotRepository.existsById(snapshots.get(0).getId())).isTrue();
        assertThat(snapshotRepository.existsById(snapshots.get(1).getId())).isFalse();
        assertThat(reportRepository.existsById(reports.get(0).getId())).isTrue();
        assertThat(reportRepository.existsById(reports.get(1).getId())).isFalse();
        assertThat(cpuRepository.existsById(cpus.get(0).getId())).isTrue();
        assertThat(cpuRepository.existsById(cpus.get(1).getId())).isFalse();
        assertThat(exceedanceRepository.existsById(open.getId())).isTrue();
        assertThat(exceedanceRepository.existsById(closed.getId())).isFalse();
    }

    /**
     * Snapshot row for dg5-engine with an empty JSON thread list.
     */
    private static DiagnosticThreadStateSnapshotEntity snapshot(LocalDateTime at) {
        DiagnosticThreadStateSnapshotEntity s = new DiagnosticThreadStateSnapshotEntity();
        s.setId(Seeds.nextId());
        s.setInstanceId("dg5-engine");
        s.setCreateDate(at);
        s.setThreadsJson("[]");
        return s;
    }

    /**
     * Not static, since it reads infoRepository; the element name, type, a duration of 1 and an
     * empty JSON summary are fixed values.
     */
    private DiagnosticCallStackReportEntity report(LocalDateTime at) {
        DiagnosticCallStackReportEntity r = new DiagnosticCallStackReportEntity();
        r.setId(Seeds.nextId());
        r.setElementName("fnDg5");
        r.setElementType(DiagnosticCallStackEvent.ElementType.FUNCTION);
        r.setCreateDate(at);
        r.setRuntimeInfo(infoRepository.findById("dg5-engine").orElseThrow());
        r.setTotalDurationNanos(1);
        r.setSummaryJson("{}");
        return r;
    }
}
