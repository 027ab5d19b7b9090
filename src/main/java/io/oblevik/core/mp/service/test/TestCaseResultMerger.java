/*
 * Combines the results of repeated runs into one TestCaseResult. Every element seen in any run
 * appears once, in first-seen order; its result is a copy of the first run that contains it, with
 * the repeat count set to the number of runs containing it and the evaluation time summed across
 * them. Profiler reports for the element are merged into one report whose total duration and
 * call-stack tree cover all runs.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.diagnostic.dto.DiagnosticCallStackReportDto;
import io.oblevik.core.mp.test.TestCaseResult;
import io.oblevik.core.mp.test.TestElement;
import io.oblevik.core.mp.test.TestElementResult;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummary;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummaryNode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class TestCaseResultMerger {

    public TestCaseResult merge(List<TestCaseResult> results) {
        // A single run is returned as a copy without recounting, so its repeat count and
        // evaluation time stay as recorded.
        if (results.size() == 1) {
            return results.get(0).copy();
        }

        var merged = new TestCaseResult();
        // A LinkedHashSet removes duplicate elements, relying on TestElement equality, while
        // keeping the order in which they were first seen; an empty input list yields an empty
        // result.
        Set<TestElement> allElements = new LinkedHashSet<>();
        for (var result : results) {
            allElements.addAll(result.getTestElements());
        }

        for (var element : allElements) {
            var result = findResultForElement(results, element);
            var copy = result.copy();
            // Example: over three runs where an element appears in two, with times 40 and 60, it
            // gets repeat count 2 and evaluation time 100.
            copy.setRepeatCount(countElement(results, element));
            copy.setEvaluationTime(sumEvaluationTime(results, element));

            copy.setProfilerReport(mergeProfilerReports(results, element));

            merged.addTestElementResult(element, copy);
        }

        return merged;
    }

    private TestElementResult findResultForElement(List<TestCaseResult> results, TestElement element) {
        // The element was collected from one of the results, so a matching result is expected to
        // exist.
        return results.stream().map(result -> result.getTestElementResult(element)).filter(Objects::nonNull).findFirst().orElseThrow();
    }

    private int countElement(List<TestCaseResult> results, TestElement element) {
        int count = 0;
        for (var result : results) {
            if (result.getTestElementResult(element) != null) {
                count++;
            }
        }

        return count;
    }

    private long sumEvaluationTime(List<TestCaseResult> results, TestElement element) {
        long total = 0L;
        for (var result : results) {
            var elementResult = result.getTestElementResult(element);
            if (elementResult != null) {
                total += elementResult.getEvaluationTime();
            }
        }

        return total;
    }

    private DiagnosticCallStackReportDto mergeProfilerReports(List<TestCaseResult> results, TestElement element) {
        List<DiagnosticCallStackReportDto> reports = results.stream()
                .map(r -> r.getTestElementResult(element))
                .filter(Objects::nonNull)
                .map(TestElementResult::getProfilerReport)
                .filter(Objects::nonNull)
                .toList();

        // Runs without a report are skipped, so the merge covers only those runs that were
        // profiled.
        if (reports.isEmpty()) {
            return null;
        }
        if (reports.size() == 1) {
            return reports.get(0);
        }

        // Identity and metadata such as id and creation date come from the last report, while the
        // duration is the sum over all of them.
        DiagnosticCallStackReportDto lastReport = reports.get(reports.size() - 1);
        long mergedTotalDurationNanos = reports.stream()
                .mapToLong(DiagnosticCallStackReportDto::totalDurationNanos)
                .sum();

        DiagnosticCallStackSummaryNode mergedRoot = mergeSummaryRootNodes(reports);
        DiagnosticCallStackSummary mergedSummary = new DiagnosticCallStackSummary(mergedRoot, mergedTotalDurationNanos);

        return new DiagnosticCallStackReportDto(
                lastReport.id(),
                lastReport.elementName(),
                lastReport.elementType(),
                lastReport.createDate(),
                lastReport.instanceName(),
                lastReport.instanceId(),
                mergedTotalDurationNanos,
                mergedSummary
        );
    }

    private DiagnosticCallStackSummaryNode mergeSummaryRootNodes(List<DiagnosticCallStackReportDto> reports) {
        List<DiagnosticCallStackSummaryNode> rootNodes = reports.stream()
                .map(DiagnosticCallStackReportDto::summary)
                .filter(Objects::nonNull)
                .map(DiagnosticCallStackSummary::getRootNode)
                .filter(Objects::nonNull)
                .toList();

        if (rootNodes.isEmpty()) {
            return null;
        }

        // The first root is copied before merging so that mergeWith accumulates into the copy and
        // the source reports are not changed.
        DiagnosticCallStackSummaryNode merged = rootNodes.get(0).copy();
        for (int i = 1; i < rootNodes.size(); i++) {
            merged.mergeWith(rootNodes.get(i));
        }

        return merged;
    }
}
