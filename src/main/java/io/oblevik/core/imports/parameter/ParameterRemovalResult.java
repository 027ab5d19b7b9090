/*
 * Holds the outcome of marking one parameter for deletion: the status and message in the
 * ImportResult base, plus the identifier of the parameter.
 */
package io.oblevik.core.imports.parameter;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.mp.api.dto.parameter.ParameterIdentifier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of marking one parameter for deletion.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ParameterRemovalResult extends ImportResult {

    /**
     * The identifier is stored as given, not split into separate fields.
     */
    private final ParameterIdentifier parameterIdentifier;

    public ParameterRemovalResult(GeneralImportStatus importStatus, ParameterIdentifier parameterIdentifier) {
        this(importStatus, parameterIdentifier, null);
    }

    /**
     * A null message is passed on to the base as it is.
     */
    public ParameterRemovalResult(GeneralImportStatus importStatus, ParameterIdentifier parameterIdentifier, String message) {
        super(importStatus);
        this.parameterIdentifier = parameterIdentifier;
        setMessage(message);
    }
}
