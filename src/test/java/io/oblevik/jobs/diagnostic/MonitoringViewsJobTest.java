/*
 * Seeds the diagnostic tables directly through their repositories and checks the read services
 * above them. Runtime instances and their metrics are filtered by a time window, thread snapshots
 * are read back as the newest per instance, CPU rows are summarised over a range, and licence
 * exceedances are filtered by overlap with a window. Other rows may exist, so most checks use
 * contains and doesNotContain, and exact lists only where the filter pins a single instance. Every
 * seeded time is an offset from base.
 */
package io.oblevik.jobs.diagnostic;

import static io.oblevik.jobs.diagnostic.Seeds.cpu;
import static io.oblevik.jobs.diagnostic.Seeds.instance;
import static io.oblevik.jobs.diagnostic.Seeds.metric;
import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.JobTestSupport;
import io.oblevik.core.diagnostic.dao.DiagnosticCpuUsageRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticLicenseCpuExceedanceRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticRuntimeInfoRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticRuntimeMetricRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticThreadStateSnapshotRepository;
import io.oblevik.core.diagnostic.dao.FindDiagnosticLicenseCpuExceedanceByFilter;
import io.oblevik.core.diagnostic.dao.FindDiagnosticRuntimeInfoByFilter;
import io.oblevik.core.diagnostic.dao.FindDiagnosticRuntimeMetricsByFilter;
import io.oblevik.core.diagnostic.dao.FindDiagnosticThreadStateSnapshotByFilter;
import io.oblevik.core.diagnostic.domain.DiagnosticLicenseCpuExceedanceEntity;
import io.oblevik.core.diagnostic.domain.DiagnosticThreadStateSnapshotEntity;
import io.oblevik.core.diagnostic.domain.LicenseCpuExceedanceSeverity;
import io.oblevik.core.diagnostic.dto.DiagnosticLicenseCpuExceedanceDto;
import io.oblevik.core.diagnostic.dto.DiagnosticRuntimeInfoDto;
import io.oblevik.core.diagnostic.dto.DiagnosticRuntimeMetricDto;
import io.oblevik.core.diagnostic.dto.DiagnosticThreadStateSnapshotDto;
import io.oblevik.core.diagnostic.dto.LicenseUsageSummaryDto;
import io.oblevik.core.diagnostic.service.DiagnosticCpuUsageService;
import io.oblevik.core.diagnostic.service.DiagnosticLicenseCpuExceedanceService;
import io.oblevik.core.diagnostic.service.DiagnosticRuntimeInfoService;
import io.oblevik.core.diagnostic.service.DiagnosticRuntimeMetricService;
import io.oblevik.core.diagnostic.service.DiagnosticThreadStateSnapshotService;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

/** Dg2: runtime info, metrics, latest thread snapshot, CPU usage summary and licence exceedances. */
class MonitoringViewsJobTest extends JobTestSupport {

    @Autowired
    DiagnosticRuntimeInfoRepository infoRepository;
    @Autowired
    DiagnosticRuntimeMetricRepository metricRepository;
    @Autowired
    DiagnosticThreadStateSnapshotRepository snapshotRepository;
    @Autowired
    DiagnosticCpuUsageRepository cpuRepository;
    @Autowired
    DiagnosticLicenseCpuExceedanceRepository exceedanceRepository;
    @Autowired
    DiagnosticRuntimeInfoService infoService;
    @Autowired
    DiagnosticRuntimeMetricService metricService;
    @Autowired
    DiagnosticThreadStateSnapshotService snapshotService;
    @Autowired
    DiagnosticCpuUsageService cpuUsageService;
    @Autowired
    DiagnosticLicenseCpuExceedanceService exceedanceService;

    /**
     * Three hours back and cut to the minute, so each seeded time has no fraction of a second and
     * the equality checks below do not depend on sub-second precision.
     */
    private final LocalDateTime base = LocalDateTime.now().minusHours(3).truncatedTo(ChronoUnit.MINUTES);

    @Test
    void listsInstancesActiveInTheWindowAndTheirMetrics() {
        // dg2-active's times run from one hour before base to 30 minutes after it and overlap the
        // query window of base to base plus 5 minutes; dg2-gone ends two hours before base and
        // does not.
        infoRepository.save(instance("dg2-active", "engine-a", 4, base.minusHours(1), base.plusMinutes(30)));
        infoRepository.save(instance("dg2-gone", "engine-b", 4, base.minusHours(5), base.minusHours(2)));
        metricRepository.saveAll(List.of(metric("dg2-active", base.plusSeconds(10), 0.5),
                metric("dg2-active", base.plusMinutes(10), 0.7), metric("dg2-gone", base.plusSeconds(20), 0.1)));

        List<DiagnosticRuntimeInfoDto> instances = infoService.findAll(new FindDiagnosticRuntimeInfoByFilter(base, base.plusMinutes(5)));
        assertThat(instances).extracting(DiagnosticRuntimeInfoDto::instanceId).contains("dg2-active").doesNotContain("dg2-gone");

        // The filter takes an instance and a window: of the three metrics only the one at base
        // plus 10 seconds belongs to dg2-active and lies inside it, while base plus 10 minutes
        // falls after the window.
        List<DiagnosticRuntimeMetricDto> metrics = metricService.findAll(
                new FindDiagnosticRuntimeMetricsByFilter("dg2-active", base, base.plusMinutes(5)));
        assertThat(metrics).extracting(DiagnosticRuntimeMetricDto::timestamp).containsExactly(base.plusSeconds(10));
    }

    @Test
    void returnsTheLatestThreadSnapshotWithItsThreads() {
        // Two snapshots for dg2-threads a minute apart, and one for dg2-broken whose threads text
        // is not JSON.
        snapshotRepository.saveAll(List.of(
                snapshot("dg2-threads", base.plusMinutes(1), "[{\"id\":1,\"name\":\"main\",\"state\":\"RUNNABLE\",\"cpuTimeMs\":5,\"userTimeMs\":4}]"),
                snapshot("dg2-threads", base.plusMinutes(2), "[{\"id\":7,\"name\":\"worker\",\"state\":\"WAITING\",\"cpuTimeMs\":1,\"userTimeMs\":1}]"),
                snapshot("dg2-broken", base.plusMinutes(3), "not json")));

        // With only the instance set, findLatest picks the newer dg2-threads row at base plus 2
        // minutes and parses its JSON into one thread, its state string mapped onto Thread.State.
        DiagnosticThreadStateSnapshotDto latest = snapshotService.findLatest(
                new FindDiagnosticThreadStateSnapshotByFilter(null, null, "dg2-threads")).orElseThrow();
        assertThat(latest.createDate()).isEqualTo(base.plusMinutes(2));
        assertThat(latest.threads()).singleElement().satisfies(t -> {
            assertThat(t.name()).isEqualTo("worker");
            assertThat(t.state()).isEqualTo(Thread.State.WAITING);
        });
        // Unparsable threads text still yields the snapshot, with an empty thread list, while an
        // instance without snapshots gives an empty Optional.
        assertThat(snapshotService.findLatest(new FindDiagnosticThreadStateSnapshotByFilter(null, null, "dg2-broken")))
                .hasValueSatisfying(s -> assertThat(s.threads()).isEmpty());
        assertThat(snapshotService.findLatest(new FindDiagnosticThreadStateSnapshotByFilter(null, null, "dg2-none"))).isEmpty();
    }

    @Test
    void summarisesCpuUsageInARange() {
        LocalDateTime at = base.minusMinutes(30);
        // Each row carries a time and two numbers; the assertions show the average comes from the
        // first numbers and peak and current from the second.
        cpuRepository.saveAll(List.of(cpu(at.plusMinutes(1), 1.0, 2.0), cpu(at.plusMinutes(2), 2.0, 5.0), cpu(at.plusMinutes(3), 3.0, 3.5)));

        // The range includes its end, since the row at at plus 3 minutes counts: average (1.0 +
        // 2.0 + 3.0) / 3 = 2.0, peak max(2.0, 5.0, 3.5) = 5.0, and current 3.5 comes from the
        // newest row.
        LicenseUsageSummaryDto summary = cpuUsageService.getCpuUsageSummary(at, at.plusMinutes(3));

        assertThat(summary.lastUpdated()).isEqualTo(at.plusMinutes(3));
        assertThat(summary.currentUsage()).isEqualTo(3.5);
        assertThat(summary.averageUsage()).isEqualTo(2.0);
        assertThat(summary.peakUsage()).isEqualTo(5.0);
        // A range thirty years back holds no rows, and the summary then has nulls rather than
        // zeros.
        LicenseUsageSummaryDto empty = cpuUsageService.getCpuUsageSummary(at.minusYears(30), at.minusYears(29));
        assertThat(empty.lastUpdated()).isNull();
        assertThat(empty.peakUsage()).isNull();
    }

    @Test
    void listsLicenceExceedancesOverlappingAWindow() {
        LocalDateTime at = base.minusDays(2);
        // closed runs from at to at plus 10 minutes; before runs from two hours to one hour ahead
        // of at.
        DiagnosticLicenseCpuExceedanceEntity closed = exceedanceRepository.save(exceedance(at, at.plusMinutes(10), LicenseCpuExceedanceSeverity.WARNING));
        DiagnosticLicenseCpuExceedanceEntity before = exceedanceRepository.save(exceedance(at.minusHours(2), at.minusHours(1), LicenseCpuExceedanceSeverity.CRITICAL));

        // The window at plus 5 to at plus 20 minutes overlaps closed but starts after before
        // ended, so only closed is found.
        List<DiagnosticLicenseCpuExceedanceDto> found = exceedanceService.findAll(new FindDiagnosticLicenseCpuExceedanceByFilter(at.plusMinutes(5), at.plusMinutes(20)));
        assertThat(found).extracting(DiagnosticLicenseCpuExceedanceDto::id).contains(closed.getId()).doesNotContain(before.getId());
        // The unfiltered first page of 1000 holds both rows, with closed ahead of before; other
        // rows may lie between them.
        assertThat(exceedanceService.findAll(PageRequest.of(0, 1000)).getContent()).extracting(DiagnosticLicenseCpuExceedanceDto::id)
                .containsSubsequence(closed.getId(), before.getId());
    }

    /**
     * Builds a snapshot row with an id from Seeds and the given instance, time and raw threads
     * text.
     */
    private static DiagnosticThreadStateSnapshotEntity snapshot(String instance, LocalDateTime at, String json) {
        DiagnosticThreadStateSnapshotEntity s = new DiagnosticThreadStateSnapshotEntity();
        s.setId(Seeds.nextId());
        s.setInstanceId(instance);
        s.setCreateDate(at);
        s.setThreadsJson(json);
        return s;
    }

    /**
     * Package-visible so the scheduled-job test can seed exceedances as well; end may be null,
     * which that test uses for an open exceedance, and every row gets a peak of 4.5 against a
     * limit of 4.
     */
    static DiagnosticLicenseCpuExceedanceEntity exceedance(LocalDateTime start, LocalDateTime end, LicenseCpuExceedanceSeverity severity) {
        DiagnosticLicenseCpuExceedanceEntity e = new DiagnosticLicenseCpuExceedanceEntity();
        e.setStartTimestamp(start);
        e.setEndTimestamp(end);
        e.setSeverity(severity);
        e.setPeakCpuUsage(4.5);
        e.setPermittedLimit(4);
        e.setLicenseNumber("DG-TEST");
        return e;
    }
}
