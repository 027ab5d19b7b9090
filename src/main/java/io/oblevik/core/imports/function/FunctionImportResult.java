/*
 * Records the outcome of importing or removing one function or flow, keyed by the function,
 * profile, region and version taken from a FunctionIdentifier. Status and message live in the
 * ImportResult base, which this constructor fills. The source path is not known at construction
 * and is attached afterwards through withPath.
 */
package io.oblevik.core.imports.function;

import io.oblevik.core.domain.history.jackson.FunctionImportResultDeserializer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.mp.api.dto.function.FunctionIdentifier;
import io.oblevik.runtime.function.log.FunctionLogLevel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Outcome of importing or removing one function or flow. The history JSON carries importStatus,
 * action, functionCode, profileCode, regionCode, version, message, logLevel and path.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(using = FunctionImportResultDeserializer.class)
public class FunctionImportResult extends ImportResult {

    private final ImportAction action;
    private final String functionCode;
    private final String profileCode;
    private final String regionCode;
    private final String version;
    private final FunctionLogLevel logLevel;
    /**
     * The only field that is not final, so the path can be filled in after the result has been
     * built.
     */
    private String path;

    /**
     * Used when no log level applies; the logLevel field then stays null.
     */
    public FunctionImportResult(GeneralImportStatus importStatus, ImportAction action, FunctionIdentifier identifier, String message) {
        this(importStatus, action, identifier, message, null);
    }

    public FunctionImportResult(GeneralImportStatus importStatus, ImportAction action, FunctionIdentifier identifier, String message,
                                FunctionLogLevel logLevel) {
        super(importStatus);
        this.action = action;
        // The identifier must not be null. Its four parts are copied into plain fields, so the
        // result keeps no reference to the identifier.
        this.functionCode = identifier.getFunctionCode();
        this.profileCode = identifier.getProfileCode();
        this.regionCode = identifier.getRegionCode();
        this.version = identifier.getVersion();
        this.logLevel = logLevel;
        setMessage(message);
    }

    /**
     * Changes this instance and returns it rather than a copy, so a call can be chained onto a
     * constructor.
     */
    public FunctionImportResult withPath(String path) {
        this.path = path;
        return this;
    }
}
