/*
 * Function job result labelled with the FLOW element, so flows share its result list, import count
 * and skipped and deleted counting.
 */
package io.oblevik.core.snapshot.job.imp.result;

import io.oblevik.core.domain.history.jackson.FlowJobResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.snapshot.SnapshotElement;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Flow import results; flows reuse the function results.
 */
@JsonDeserialize(using = FlowJobResultDeserializer.class)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class FlowJobResult extends FunctionJobResult {

    /**
     * Starts with no explicit status or message, so getJobStatus takes the status from the results
     * alone and gives SKIP while none have been added.
     */
    public FlowJobResult() {
        super(SnapshotElement.FLOW, null, null);
    }

    public FlowJobResult(GeneralImportStatus jobStatus, String message) {
        super(SnapshotElement.FLOW, jobStatus, message);
    }
}
