/*
 * Records the outcome of importing a profile's context, holding the status, profile code and
 * optional message, with value-based equality across all three.
 */
package io.oblevik.core.imports.profile;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;

import java.util.Objects;

import lombok.Getter;

@Getter
public class ContextImportResult extends ImportResult {
    private final String profileCode;

    public ContextImportResult(GeneralImportStatus importStatus, String profileCode) {
        // A result built without a message stores a null message.
        this(importStatus, profileCode, null);
    }

    public ContextImportResult(GeneralImportStatus importStatus, String profileCode, String message) {
        super(importStatus);
        this.profileCode = profileCode;
        setMessage(message);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison makes a subclass instance never equal to a ContextImportResult,
        // even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ContextImportResult that = (ContextImportResult) o;
        // The inherited message field is compared here in addition to whatever super.equals
        // checks, and hashCode mixes in the same fields to stay consistent.
        return Objects.equals(message, that.message) && Objects.equals(profileCode, that.profileCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), message, profileCode);
    }

    @Override
    public String toString() {
        return "ContextImportResult{" +
                "message='" + message + '\'' +
                ", profileCode='" + profileCode + '\'' +
                ", importStatus=" + importStatus +
                '}';
    }
}
