package io.oblevik.core.exports;

import io.oblevik.common.exception.OblevikException;

/**
 * Thrown by CellValuePrefixValidator when an exported cell value starts with a character a
 * spreadsheet program could read as a formula; the message is shown to the user.
 */
public class ForbiddenExportValuePrefixException extends OblevikException {

    public ForbiddenExportValuePrefixException(String msg) {
        super(msg);
    }
}
