/*
 * Records the outcome of importing a profile configuration as a status plus profile code and
 * optional message, compared by value through Lombok.
 */
package io.oblevik.core.imports.profile;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class ProfileConfigurationImportResult extends ImportResult {

    private final String profileCode;

    public ProfileConfigurationImportResult(GeneralImportStatus importStatus, String profileCode) {
        this(importStatus, profileCode, null);
    }

    public ProfileConfigurationImportResult(GeneralImportStatus importStatus, String profileCode, String message) {
        super(importStatus);
        this.profileCode = profileCode;
        setMessage(message);
    }
}
