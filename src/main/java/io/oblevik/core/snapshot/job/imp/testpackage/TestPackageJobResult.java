/*
 * Collects the per-package results of the test-package import and tallies them into counters as
 * each one is added. The counters are left out of JSON, reading uses a custom deserializer, and
 * the skipped and deleted tallies are exposed as OptionalInt values that are always present.
 */
package io.oblevik.core.snapshot.job.imp.testpackage;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.oblevik.core.domain.history.jackson.TestPackageJobResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = TestPackageJobResultDeserializer.class)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TestPackageJobResult extends ImportJobResult<TestPackageImportResult> {
    /**
     * Kept in insertion order, which is the order in which the job adds the service's results.
     */
    private Collection<TestPackageImportResult> results = new ArrayList<>();
    /**
     * These counters are ignored in JSON serialization and change only through addImportResult or
     * the setters.
     */
    @JsonIgnore
    @Getter
    private int invalidCounter;
    @JsonIgnore
    @Setter
    private int skippedCounter;
    @JsonIgnore
    @Setter
    private int deletedCounter;

    public TestPackageJobResult() {
        super(SnapshotElement.TEST_PACKAGE);
    }

    @Override
    public void addImportResult(TestPackageImportResult importResult) {
        results.add(importResult);
        // importCounter is inherited; each result adds its own count.
        importCounter += importResult.getImportCounter();
        GeneralImportStatus status = importResult.getImportStatus();
        if (status == GeneralImportStatus.SKIP) {
            skippedCounter++;
        } else if (importResult.getAction() == TestPackageImportResult.Action.DELETED) {
            deletedCounter++;
        } else if (status != GeneralImportStatus.OK) {
            invalidCounter++;
        }
    }

    @Override
    public Collection<TestPackageImportResult> getResults() {
        return results;
    }

    /**
     * Always present, and zero when nothing was skipped.
     */
    @Override
    public OptionalInt getSkippedCounter() {
        return OptionalInt.of(skippedCounter);
    }

    @Override
    public OptionalInt getDeletedCounter() {
        return OptionalInt.of(deletedCounter);
    }
}
