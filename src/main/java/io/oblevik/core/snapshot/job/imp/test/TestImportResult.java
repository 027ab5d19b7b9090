/*
 * Result of importing or deleting one test case, holding its action and name next to the status
 * and message kept by ImportResult.
 */
package io.oblevik.core.snapshot.job.imp.test;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of importing (or deleting) one test case; a missing action counts as SKIPPED.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TestImportResult extends ImportResult {

    public enum Action {CREATED, UPDATED, SKIPPED, DELETED}

    private final Action action;
    private final String name;

    @Builder
    TestImportResult(GeneralImportStatus importStatus, String message, Action action, String name) {
        super(importStatus);
        // A null action, as when the builder leaves it out, becomes SKIPPED, so the action is
        // never null.
        this.action = action == null ? Action.SKIPPED : action;
        this.name = name;
        this.setMessage(message);
    }
}
