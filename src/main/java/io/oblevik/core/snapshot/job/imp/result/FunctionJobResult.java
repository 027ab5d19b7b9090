/*
 * Collects function import results. The import count grows as each result is added, while the
 * skipped and deleted counts are recomputed from the list on every call. The protected constructor
 * lets FlowJobResult reuse all of this under another element.
 */
package io.oblevik.core.snapshot.job.imp.result;

import io.oblevik.core.domain.history.jackson.FunctionJobResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import tools.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

/**
 * Function import results; deleted = removals of functions not in the snapshot that went through.
 */
@JsonDeserialize(using = FunctionJobResultDeserializer.class)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class FunctionJobResult extends ImportJobResult<FunctionImportResult> {

    private final Collection<FunctionImportResult> results = new ArrayList<>();

    public FunctionJobResult() {
        this(SnapshotElement.FUNCTION, null, null);
    }

    public FunctionJobResult(GeneralImportStatus jobStatus, String message) {
        this(SnapshotElement.FUNCTION, jobStatus, message);
    }

    /**
     * Lets a subclass choose the element; the public constructors fix it to FUNCTION.
     */
    protected FunctionJobResult(SnapshotElement element, GeneralImportStatus jobStatus, String message) {
        super(element, jobStatus, message);
    }

    @Override
    public Collection<FunctionImportResult> getResults() {
        return results;
    }

    @Override
    public void addImportResult(FunctionImportResult importResult) {
        results.add(importResult);
        // Adds each result's own import count rather than one per result, so the total is kept as
        // results arrive and is not recounted.
        importCounter += importResult.getImportCounter();
    }

    @Override
    public OptionalInt getSkippedCounter() {
        // Only a status equal to SKIP counts; a result whose status is null is not skipped.
        return OptionalInt.of((int) results.stream().filter(ImportJobResult::isSkipped).count());
    }

    @Override
    public OptionalInt getDeletedCounter() {
        // Counts results whose action is REMOVAL and whose isOk is true; for example a REMOVAL
        // with isOk true, a REMOVAL with isOk false and a result with another action give 1.
        return OptionalInt.of((int) results.stream()
                .filter(result -> result.getAction() == ImportResult.ImportAction.REMOVAL && result.isOk())
                .count());
    }
}
