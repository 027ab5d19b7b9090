/*
 * Collects tag import results keyed by category code, so a later result for the same code replaces
 * the earlier one in getResults. It counts imported items from each result, counts SKIP results as
 * skipped, and counts results with any other status except OK as invalid. Deletions are not
 * tracked.
 */
package io.oblevik.core.snapshot.job.imp.result;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.oblevik.core.domain.history.jackson.TagJobResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.tag.TagImportResult;
import io.oblevik.core.snapshot.SnapshotElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = TagJobResultDeserializer.class)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TagJobResult extends ImportJobResult<TagImportResult> {
    /**
     * Duplicate codes overwrite the map entry, but the counters still count every added result.
     */
    private Map<String, TagImportResult> tagCodeToResultMapping = new HashMap<>();
    @Getter
    private int invalidCounter;
    private int skippedCounter;

    public TagJobResult() {
        super(SnapshotElement.TAG);
    }

    public TagJobResult(GeneralImportStatus jobStatus) {
        super(SnapshotElement.TAG, jobStatus, null);
    }

    @Override
    public void addImportResult(TagImportResult importResult) {
        // Expects a non-null result, since its category code is read here before any other step.
        saveResult(importResult);
        this.importCounter += importResult.getImportCounter();
        GeneralImportStatus status = importResult.getImportStatus();
        // Example: SKIP adds one to skipped, ERROR adds one to invalid, OK adds to neither; a null
        // status is not OK, so it counts as invalid.
        if (status == GeneralImportStatus.SKIP) {
            this.skippedCounter++;
        } else if (status != GeneralImportStatus.OK) {
            this.invalidCounter++;
        }
    }

    private void saveResult(TagImportResult importResult) {
        tagCodeToResultMapping.put(importResult.getCategoryCode(), importResult);
    }

    @Override
    public Collection<TagImportResult> getResults() {
        // Returns the map's live values view, so later additions appear in it.
        return tagCodeToResultMapping.values();
    }

    @Override
    public OptionalInt getSkippedCounter() {
        return OptionalInt.of(skippedCounter);
    }

    @Override
    @JsonIgnore
    public OptionalInt getDeletedCounter() {
        return OptionalInt.empty();
    }
}
