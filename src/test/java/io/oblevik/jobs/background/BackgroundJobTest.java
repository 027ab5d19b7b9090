/*
 * Integration tests for background jobs run against the Spring context from JobTestSupport. They
 * cover SHA-1 digest verification and repair, the truncate cycle driven by a rules parameter,
 * matrix deduplication through hard links, and region version scheduling. Helpers create
 * parameters whose first input level is a string key, fill them with rows and publish the open
 * work session. They then poll with Awaitility until the published result shows up in the
 * parameter listing or in the cache.
 */
package io.oblevik.jobs.background;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.hardlink.DeduplicationJob;
import io.oblevik.core.mp.service.hardlink.DeduplicationResult;
import io.oblevik.core.mp.service.hardlink.HardlinkFacade;
import io.oblevik.core.mp.service.hardlink.JobStatus;
import io.oblevik.core.mp.service.job.digest.ParamSha1ReportService;
import io.oblevik.core.mp.service.job.digest.Sha1Report;
import io.oblevik.core.mp.service.job.truncate.ParamTruncateJob;
import io.oblevik.core.mp.service.parameterization.ParameterizationService;
import io.oblevik.core.mp.service.region.RegionScheduleUpdater;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.region.RegionVersionService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * B1 digest check and repair, B2 truncate cycle, B4 deduplication, B5 version schedules. The digest jobs' scheduled
 * run() loops for the whole life of the context (pausing between passes), so a call from here is
 * skipped as "still executing"; the test drives one pass of the report service they run.
 */
class BackgroundJobTest extends JobTestSupport {

    @Autowired ParameterManager parameterManager;
    @Autowired MpCrudService2 mpCrudService;
    @Autowired MppFacade mppFacade;
    @Autowired WorkSessionService workSessionService;
    @Autowired ParameterizationService<ParameterDto> parameters;
    @Autowired ParamSha1ReportService sha1ReportService;
    @Autowired DeduplicationJob deduplicationJob;
    @Autowired HardlinkFacade hardlinkFacade;
    @Autowired RegionService regionService;
    @Autowired RegionVersionService regionVersionService;
    @Autowired RegionScheduleUpdater regionScheduleUpdater;
    @Autowired JdbcTemplate jdbcTemplate;
    @Autowired ParamCacheManager paramCacheManager;
    @Autowired ParamTruncateJob paramTruncateJob;

    /**
     * Builds a parameter with a single string output named value; with the key level added by the
     * overload, each row is {key, value}.
     */
    private int createParameter(String code, String profile, List<String[]> rows) {
        ParameterDto param = new ParameterDto();
        param.addOutputLevel(level("value", "string"));
        return createParameter(param, code, profile, rows);
    }

    private static OutputLevelDto level(String code, String type) {
        OutputLevelDto out = new OutputLevelDto();
        out.setCode(code);
        out.setLabel(code);
        out.setType(type);
        return out;
    }

    private int createParameter(ParameterDto param, String code, String profile, List<String[]> rows) {
        param.setCode(code);
        param.setLabel(code);
        param.setProfileCode(profile);
        InputLevelDto in = new InputLevelDto();
        in.setCode("key");
        in.setLabel("key");
        in.setType("string");
        in.setProperty("client.key");
        // The key input is put first, so column 0 of every row is the key and the output columns
        // follow it.
        param.getInputLevels().add(0, in);
        int pid = parameterManager.createParameter(param, profile).getId();
        mpCrudService.addRows(pid, rows);
        return pid;
    }

    /**
     * Rows are k0/v0, k1/v1 and so on, so two calls with the same count give identical content,
     * which the deduplication test relies on.
     */
    private static List<String[]> rows(int count) {
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(new String[]{"k" + i, "v" + i});
        }
        return rows;
    }

    /**
     * Polls for up to 30 seconds until parameters.getAll(true, false) lists the code, then returns
     * that parameter; the test fails if it never appears.
     */
    private ParameterDto awaitHead(String code) {
        return Awaitility.await().atMost(Duration.ofSeconds(30))
                .until(() -> parameters.getAll(true, false).filter(p -> p.getCode().equals(code)).findFirst().orElse(null),
                        p -> p != null);
    }

    @Test
    void digestCheckFindsCorruptedEntriesAndRepairFixesThem() {
        signIn("bg_sha1", "BGSHA");
        int pid = createParameter("bgShaParam", "BGSHA", rows(3));
        // Overwrites the stored digest of all three rows at once, directly in the table, so every
        // entry now mismatches its content.
        jdbcTemplate.update("UPDATE ParameterEntry SET sha1Code = ? WHERE parameter_id = ?", "corrupted", pid);

        Sha1Report check = sha1ReportService.verifySha1Values();
        assertThat(check.getParamReport(pid).getIncorrectEntires()).isEqualTo(3);
        assertThat(check.printSummary()).isNotBlank();

        Sha1Report repair = sha1ReportService.repairSha1Values();
        // The repair report counts the 3 entries it found wrong; only the verification afterwards
        // shows them fixed.
        assertThat(repair.getParamReport(pid).getIncorrectEntires()).isEqualTo(3);
        Sha1Report after = sha1ReportService.verifySha1Values();
        assertThat(after.getParamReport(pid).getIncorrectEntires()).isZero();
        assertThat(after.getParamReport(pid).getCorrectEntries()).isEqualTo(3);
    }

    private void publish() {
        // Publishes the user's current work session, so its edits become the published state.
        mppFacade.publishWorkSession(workSessionService.getWorkSession(false).getId(), "background job test");
    }

    private int publishNewVersion(String code, String profile) {
        // beginEdit opens an editable copy of the parameter, and publishing makes that copy a new
        // version.
        ParameterDto copy = parameterManager.beginEdit(code, false, profile);
        // System.nanoTime gives the added row a key that differs from earlier rows.
        mpCrudService.addRows(copy.getId(), List.<String[]>of(new String[]{"x" + System.nanoTime(), "y"}));
        publish();
        return copy.getId();
    }

    private long nonHeadVersions(String code) {
        // Counts from the cache group, so only versions the cache has loaded are seen.
        return paramCacheManager.getGroup(code).getAll().stream().filter(p -> !p.isHead()).count();
    }

    /** The published copy is the cached head once the parameter watcher has reloaded the group. */
    private void awaitCachedHead(String code, int pid) {
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() -> paramCacheManager.getGroup(code).getAll().stream()
                .anyMatch(p -> p.isHead() && p.getId() == pid));
    }

    @Test
    void truncateCycleArchivesOldVersionsOfParametersMatchingARule() {
        signIn("bg_trunc", "BGTRUNC");
        ParameterDto rules = new ParameterDto();
        for (String[] l : new String[][]{{"priority", "integer"}, {"param_code", "string"}, {"min_tail", "integer"},
                {"max_tail", "integer"}, {"max_interval", "string"}, {"archive", "boolean"}}) {
            rules.addOutputLevel(level(l[0], l[1]));
        }
        createParameter(rules, "system.job.param.truncate", null,
                List.<String[]>of(new String[]{"*", "1", "bgTrunc*", "0", "0", "1d", "true"}));
        createParameter("bgTruncP", "BGTRUNC", rows(2));
        createParameter("bgKeepP", "BGTRUNC", rows(2));
        publish();
        awaitHead("bgKeepP");
        // publishing finds the previous head in the cache, so each version waits for the watcher
        int truncHead = 0;
        // Two rounds leave each parameter with a head and two older versions: the first published
        // one and the first copy.
        for (int i = 0; i < 2; i++) {
            truncHead = publishNewVersion("bgTruncP", "BGTRUNC");
            awaitCachedHead("bgTruncP", truncHead);
            awaitCachedHead("bgKeepP", publishNewVersion("bgKeepP", "BGTRUNC"));
        }
        assertThat(nonHeadVersions("bgKeepP")).isEqualTo(2);

        // (the scheduled run of the same job may have done this cycle already, once the rules exist)
        paramTruncateJob.truncateParameters();

        // The matching parameter keeps only its head, the last copy, while the non-matching one
        // still has both older versions.
        assertThat(nonHeadVersions("bgTruncP")).isZero();
        assertThat(nonHeadVersions("bgKeepP")).isEqualTo(2);
        assertThat(awaitHead("bgTruncP").getId()).isEqualTo(truncHead);
    }

    @Test
    void deduplicationLinksIdenticalMatricesOnlyWhenEnabled() {
        // The job starts disabled, so this run is expected to be skipped.
        assertThat(deduplicationJob.execute().getStatus()).isEqualTo(JobStatus.SKIPPED);

        signIn("bg_dedup", "BGDEDUP");
        // A and B hold the same 120 rows, and the two small parameters hold the same 5 rows.
        createParameter("bgDedupA", "BGDEDUP", rows(120));
        createParameter("bgDedupB", "BGDEDUP", rows(120));
        createParameter("bgDedupSmall1", "BGDEDUP", rows(5));
        createParameter("bgDedupSmall2", "BGDEDUP", rows(5));
        publish();
        int a = awaitHead("bgDedupA").getId();
        int b = awaitHead("bgDedupB").getId();
        awaitHead("bgDedupSmall2");

        deduplicationJob.setEnabled(true);
        try {
            DeduplicationResult result = deduplicationJob.execute();
            assertThat(result.getStatus()).isEqualTo(JobStatus.PROCESSED);
            // Only one of the two large parameters becomes a link, and its 120 entries are the
            // ones deduplicated.
            assertThat(result.parametersLinked).isEqualTo(1);
            assertThat(result.entriesDeduplicated).isEqualTo(120);
            // Exactly one of a and b owns the link; the exclusive or fails if neither or both do.
            assertThat(hardlinkFacade.isLinkOwner(a) ^ hardlinkFacade.isLinkOwner(b)).isTrue();
            // a linked parameter is no longer a candidate: the next run links nothing
            assertThat(deduplicationJob.execute().parametersLinked).isZero();
        } finally {
            // Restored in finally, so the shared context keeps the job disabled even when an
            // assertion fails.
            deduplicationJob.setEnabled(false);
        }
        // The identical 5-row pair is expected to stay unlinked.
        assertThat(parameters.getAll(true, false).filter(p -> p.getCode().startsWith("bgDedupSmall")))
                .noneMatch(ParameterDto::isHardLink);
    }

    @Test
    void scheduleSwitchesSystemVersionOnceItsDateHasPassed() {
        signIn("bg_sched", "BGSCHED");
        RegionDto region = new RegionDto("bgReg");
        region.setProfileCode("BGSCHED");
        region.setInitialVersion("1");
        int regionId = regionService.importRegion(region);
        RegionVersionDto template = new RegionVersionDto();
        template.setRegionId(regionId);
        // Both new versions are built from a template that holds only the region id.
        RegionVersionDto v2 = regionVersionService.createRegionVersion(template, "2", false);
        RegionVersionDto v3 = regionVersionService.createRegionVersion(template, "3", false);
        // v2 becomes valid yesterday and v3 tomorrow, so when the update runs only v2's date has
        // passed.
        schedule(v2, new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        schedule(v3, new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)));

        regionScheduleUpdater.updateSystemVersion();

        // Only version 2 is expected to be active: the initial version has given way to it, and v3
        // waits for its date.
        assertThat(regionService.getRegionVersion(regionId))
                .filteredOn(RegionVersionDto::isActive).extracting(RegionVersionDto::getNumber).containsExactly("2");
    }

    private void schedule(RegionVersionDto version, Date validFrom) {
        RegionVersionScheduleDto schedule = new RegionVersionScheduleDto();
        // Ties the schedule to the version by id, with validFrom as the date from which it
        // applies.
        schedule.setRegionVersionId(version.getId());
        schedule.setValidFrom(validFrom);
        regionService.saveSchedule(schedule);
    }
}
