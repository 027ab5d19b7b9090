/*
 * Runs a test case or a batch of test cases repeatedly through TestRunningService, either a fixed
 * number of times or until a wall-clock deadline passes, and collects every run's TestCaseResult.
 * The runs are merged by TestCaseResultMerger into a single result, and only that merged result
 * has its profiler reports persisted. A repeat duration, when set, takes precedence and the repeat
 * count is then ignored. For batches, the results of the last run are returned alongside the
 * merged result over all runs.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.diagnostic.service.DiagnosticCallStackReportService;
import io.oblevik.core.mp.test.TestCase;
import io.oblevik.core.mp.test.TestCaseResult;
import io.oblevik.core.mp.test.TestElementResult;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class RepeatableTestRunningService {

    private final TestRunningService testRunningService;
    private final TestCaseResultMerger merger;
    private final DiagnosticCallStackReportService diagnosticCallStackReportService;

    /**
     * Convenience overload that runs without a profile code by passing null.
     */
    public TestCaseResult runTestCase(TestCase testCase, TestRunningConfiguration configuration) {
        return runTestCase(testCase, null, configuration);
    }

    public TestCaseResult runTestCase(TestCase testCase, String currentProfileCode, TestRunningConfiguration configuration) {
        var repeatConfiguration = configuration.getRepeatConfiguration();
        var duration = repeatConfiguration.getRepeatDuration();
        List<TestCaseResult> results;
        // A non-null duration selects time-based repetition; the configured count is only read
        // when no duration is set.
        if (duration != null) {
            results = runForDuration(testCase, currentProfileCode, configuration, duration);
        } else {
            results = runForCount(testCase, currentProfileCode, configuration, repeatConfiguration.getRepeatCount());
        }

        // With exactly one run the merger returns a copy of it; with several, repeat counts and
        // evaluation times are aggregated per element.
        var merged = merger.merge(results);
        // Saving happens after merging, so one report per element is persisted for the merged
        // result rather than one per individual run.
        saveProfilerReports(merged, configuration);

        return merged;
    }

    public BatchTestRunResult runTestCaseBatch(List<TestCase> batch, String profile, TestRunningConfiguration configuration) {
        log.info("enter runTestCaseBatch, size={}, conf={}", batch.size(), configuration);

        var repeatConfiguration = configuration.getRepeatConfiguration();
        var duration = repeatConfiguration.getRepeatDuration();
        BatchRepeatedRunResult repeatedRunResult;
        if (duration != null) {
            repeatedRunResult = runBatchForDuration(batch, profile, configuration, duration);
        } else {
            repeatedRunResult = runBatchForCount(batch, profile, configuration, repeatConfiguration.getRepeatCount());
        }

        // Everything collected over all repetitions and all cases is merged into one
        // TestCaseResult, so elements from different cases of the batch share the merged result.
        var merged = merger.merge(repeatedRunResult.getAllTestCaseResults());
        saveProfilerReports(merged, configuration);

        // The last run's per-case results are kept separately because the merged result no longer
        // tells which case produced which element.
        var result = new BatchTestRunResult(repeatedRunResult.getLastRunResults(), merged);

        log.info("leave runTestCaseBatch, size={}", batch.size());
        return result;
    }

    private List<TestCaseResult> runBatch(List<TestCase> batch, String profileCode, TestRunningConfiguration configuration) {
        // Cases run one after another in batch order on the calling thread, giving one result per
        // case in the same order.
        return batch.stream().map(testCase -> testRunningService.runTestCase(testCase, profileCode, configuration)).toList();
    }

    private void saveProfilerReports(TestCaseResult result, TestRunningConfiguration configuration) {
        // With profiling disabled, any report already on the result is left as it is and nothing
        // is saved.
        if (!configuration.isProfilerEnabled()) {
            return;
        }

        for (TestElementResult elementResult : result.getTestElementResultCollection()) {
            var report = elementResult.getProfilerReport();
            if (report != null) {
                // The report on the element is replaced by whatever the save call returns, so
                // later readers see the saved form.
                elementResult.setProfilerReport(diagnosticCallStackReportService.save(report));
            }
        }
    }


    private List<TestCaseResult> runForCount(TestCase testCase, String currentProfileCode, TestRunningConfiguration configuration, int count) {
        log.info("Running tests for count {} with profile code {}", count, currentProfileCode);
        // A count of zero yields an empty list; a negative count makes the ArrayList constructor
        // throw IllegalArgumentException before any run.
        List<TestCaseResult> results = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            results.add(testRunningService.runTestCase(testCase, currentProfileCode, configuration));
        }

        log.info("Finished running tests for count {} with profile code {}", count, currentProfileCode);
        return results;
    }

    private List<TestCaseResult> runForDuration(TestCase testCase, String currentProfileCode, TestRunningConfiguration configuration, Duration duration) {
        log.info("Running tests for duration {} with profile code {}", duration, currentProfileCode);
        List<TestCaseResult> results = new ArrayList<>();
        // The deadline is fixed once up front and only checked between runs, so a run that starts
        // just before it still completes and the total time can exceed the duration.
        Instant deadline = Instant.now().plus(duration);
        // The check comes before the first run, so a zero or negative duration produces no runs at
        // all.
        while (Instant.now().isBefore(deadline)) {
            results.add(testRunningService.runTestCase(testCase, currentProfileCode, configuration));
        }

        log.info("Finished running tests for duration {} with profile code {}", duration, currentProfileCode);
        return results;
    }


    private BatchRepeatedRunResult runBatchForCount(List<TestCase> batch, String profile, TestRunningConfiguration configuration, int count) {
        log.info("Running batch tests: count={}, profile={}", count, profile);

        List<BatchRunResult> allRuns = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            List<TestCaseResult> currentRun = runBatch(batch, profile, configuration);
            allRuns.add(new BatchRunResult(currentRun));
        }

        log.info("Finished running batch tests: count={}, profile={}", count, profile);
        return new BatchRepeatedRunResult(allRuns);
    }


    private BatchRepeatedRunResult runBatchForDuration(List<TestCase> batch, String profile, TestRunningConfiguration configuration, Duration duration) {
        log.info("Running batch tests: duration={}, profile={}", duration, profile);

        List<BatchRunResult> allRuns = new ArrayList<>();

        Instant deadline = Instant.now().plus(duration);
        // The do-while guarantees at least one full batch run even when the deadline has already
        // passed.
        do {
            List<TestCaseResult> currentRun = runBatch(batch, profile, configuration);
            allRuns.add(new BatchRunResult(currentRun));
        } while (Instant.now().isBefore(deadline));

        log.info("Finished running batch tests: duration={}, profile={}", duration, profile);
        return new BatchRepeatedRunResult(allRuns);
    }
}
