/*
 * Collects test case import results and keeps the invalid, skipped and deleted counts as running
 * totals, updated in addImportResult rather than derived from the list. The counters are left out
 * of JSON. The generated getInvalidCounter replaces the base class's count of non-OK, non-SKIP
 * results.
 */
package io.oblevik.core.snapshot.job.imp.test;

import com.fasterxml.jackson.annotation.JsonIgnore;
import io.oblevik.core.domain.history.jackson.TestJobResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import tools.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

/**
 * Test case import results, counted as for test packages.
 */
@JsonDeserialize(using = TestJobResultDeserializer.class)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TestJobResult extends ImportJobResult<TestImportResult> {

    private final Collection<TestImportResult> results = new ArrayList<>();
    @JsonIgnore
    @Getter
    private int invalidCounter;
    @JsonIgnore
    private int skippedCounter;
    @JsonIgnore
    private int deletedCounter;

    public TestJobResult() {
        super(SnapshotElement.TEST);
    }

    @Override
    public void addImportResult(TestImportResult importResult) {
        results.add(importResult);
        importCounter += importResult.getImportCounter();
        GeneralImportStatus status = importResult.getImportStatus();
        // Each result goes into at most one counter, checked in this order: SKIP, then DELETED,
        // then any status other than OK. For example, SKIP, OK with DELETED, WARNING, and OK with
        // CREATED give skipped 1, deleted 1 and invalid 1, and the last counts nowhere.
        if (status == GeneralImportStatus.SKIP) {
            skippedCounter++;
        } else if (importResult.getAction() == TestImportResult.Action.DELETED) {
            deletedCounter++;
        } else if (status != GeneralImportStatus.OK) {
            invalidCounter++;
        }
    }

    @Override
    public Collection<TestImportResult> getResults() {
        return results;
    }

    @Override
    public OptionalInt getSkippedCounter() {
        return OptionalInt.of(skippedCounter);
    }

    @Override
    public OptionalInt getDeletedCounter() {
        return OptionalInt.of(deletedCounter);
    }
}
