package io.oblevik.core.snapshot.job.imp.testpackage;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of importing (or deleting) one test package. A result built without an action (a
 * package that could not be read) is reported as SKIPPED, so the history can be read back.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TestPackageImportResult extends ImportResult {

    public enum Action {CREATED, UPDATED, SKIPPED, DELETED}

    private final Action action;
    private final String name;

    @Builder
    TestPackageImportResult(GeneralImportStatus importStatus, String message, Action action, String name) {
        super(importStatus);
        this.action = action == null ? Action.SKIPPED : action;
        this.name = name;
        this.setMessage(message);
    }
}
