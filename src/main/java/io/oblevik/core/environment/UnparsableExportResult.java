/*
 * Exception type, built from a message only, for export responses that cannot be parsed.
 */
package io.oblevik.core.environment;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class UnparsableExportResult extends OblevikRuntimeException {

    public UnparsableExportResult(String msg) {
        super(msg);
    }
}
