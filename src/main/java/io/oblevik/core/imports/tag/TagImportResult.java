/*
 * Result of importing one tag: the general status and message held by ImportResult, plus the
 * action taken and the tag's name as categoryCode. Instances are built through the Lombok builder.
 * Its package-private constructor passes the status to the superclass and then sets the message.
 */
package io.oblevik.core.imports.tag;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TagImportResult extends ImportResult {

    public enum Action {CREATED, UPDATED, SKIPPED}

    private final Action action;
    private final String categoryCode;

    @Builder
    TagImportResult(GeneralImportStatus importStatus, String message, Action action, String categoryCode) {
        super(importStatus);
        this.action = action;
        this.categoryCode = categoryCode;
        this.setMessage(message);
    }

}
