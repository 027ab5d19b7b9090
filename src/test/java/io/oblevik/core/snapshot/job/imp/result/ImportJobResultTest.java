/*
 * Checks how a job result works out its overall status from the import results added to it. The
 * status is SKIP while there are none, then the worst status added, and an error set later
 * overrides it. The tests also cover counters kept per action, a FunctionJobResult built with an
 * explicit status, and TestCaseModel equality, which ignores the file name.
 */
package io.oblevik.core.snapshot.job.imp.result;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.snapshot.job.imp.test.TestCaseModel;
import io.oblevik.core.snapshot.job.imp.test.TestImportResult;
import io.oblevik.core.snapshot.job.imp.test.TestJobResult;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class ImportJobResultTest {

    @Test
    void statusIsTheWorstOfTheResultsAndSkipWithoutAny() {
        TestJobResult result = new TestJobResult();
        assertThat(result.getJobStatus()).isEqualTo(GeneralImportStatus.SKIP);

        // A single SKIP result leaves the status at SKIP, the same as no results.
        result.addImportResult(result(GeneralImportStatus.SKIP, TestImportResult.Action.SKIPPED));
        assertThat(result.getJobStatus()).isEqualTo(GeneralImportStatus.SKIP);

        result.addImportResults(List.of(result(GeneralImportStatus.OK, TestImportResult.Action.CREATED),
                result(GeneralImportStatus.WARNING, TestImportResult.Action.SKIPPED)));
        // OK combined with WARNING gives WARNING. Two results so far carry SKIPPED, yet the
        // skipped count is expected to be 1, while the WARNING result is counted as invalid.
        assertThat(result.getJobStatus()).isEqualTo(GeneralImportStatus.WARNING);
        assertThat(result.getInvalidCounter()).isEqualTo(1);
        assertThat(result.getSkippedCounter()).hasValue(1);

        result.addImportResult(result(GeneralImportStatus.OK, TestImportResult.Action.DELETED));
        assertThat(result.getDeletedCounter()).hasValue(1);
    }

    @Test
    void explicitStatusCombinesWithLaterResults() {
        FunctionJobResult stored = new FunctionJobResult(GeneralImportStatus.SKIP, "stored");
        // Recalculating with no added results keeps the explicit SKIP status given in the
        // constructor.
        stored.calculateOverallJobStatus();
        assertThat(stored.getJobStatus()).isEqualTo(GeneralImportStatus.SKIP);

        TestJobResult failed = new TestJobResult();
        failed.addImportResult(result(GeneralImportStatus.OK, TestImportResult.Action.CREATED));
        // Setting an error after an OK result makes the status ERROR and the message the error
        // text.
        failed.setError("boom");
        assertThat(failed.getJobStatus()).isEqualTo(GeneralImportStatus.ERROR);
        assertThat(failed.getMessage()).isEqualTo("boom");
        // The printed summary contains the TEST label, the status and the message.
        assertThat(failed.print()).contains("TEST", "ERROR", "boom");
    }

    @Test
    void testCaseEqualityIgnoresFileName() {
        // Equal objects with the same hash code, although one file name is null; the content text
        // "{}" and "{ }" still makes two models unequal, so the content is compared as raw text.
        assertThat(new TestCaseModel("a", "a.json", "{}")).isEqualTo(new TestCaseModel("a", null, "{}"))
                .hasSameHashCodeAs(new TestCaseModel("a", null, "{}"));
        assertThat(new TestCaseModel("a", "a.json", "{}")).isNotEqualTo(new TestCaseModel("a", "a.json", "{ }"));
    }

    private static TestImportResult result(GeneralImportStatus status, TestImportResult.Action action) {
        return TestImportResult.builder().importStatus(status).action(action).name("t").build();
    }
}
