/*
 * Collects parameter import results for the PARAM element. The import count accumulates as results
 * are added, while the skipped and deleted counts are recounted from the list on every call.
 */
package io.oblevik.core.snapshot.job.imp.result;

import io.oblevik.core.domain.history.jackson.ParameterJobResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import tools.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

/**
 * Parameter import results; deleted = removals of parameters not in the snapshot that went through.
 */
@JsonDeserialize(using = ParameterJobResultDeserializer.class)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ParameterJobResult extends ImportJobResult<ParameterImportResult> {

    private final Collection<ParameterImportResult> results = new ArrayList<>();

    public ParameterJobResult() {
        // No explicit status or message is set, so the job status comes only from the results and
        // is SKIP while the list is empty.
        super(SnapshotElement.PARAM);
    }

    public ParameterJobResult(GeneralImportStatus jobStatus, String message) {
        super(SnapshotElement.PARAM, jobStatus, message);
    }

    @Override
    public Collection<ParameterImportResult> getResults() {
        return results;
    }

    @Override
    public void addImportResult(ParameterImportResult importResult) {
        results.add(importResult);
        // Adds the result's own import count rather than one per result.
        importCounter += importResult.getImportCounter();
    }

    @Override
    public OptionalInt getSkippedCounter() {
        // Counts only results whose status is SKIP; statuses SKIP, OK and SKIP give 2.
        return OptionalInt.of((int) results.stream().filter(ImportJobResult::isSkipped).count());
    }

    @Override
    public OptionalInt getDeletedCounter() {
        // Counts results whose action is REMOVAL and whose isOk is true; a result with any other
        // action never counts here, whatever its status.
        return OptionalInt.of((int) results.stream()
                .filter(result -> result.getAction() == ImportResult.ImportAction.REMOVAL && result.isOk())
                .count());
    }
}
