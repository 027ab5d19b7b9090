package io.oblevik.core.imports;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Finding of a domain import validation: its severity, the level it concerns ("TYP",
 * "ELEMENT", "REFERENCE", or "" for the import as a whole) and the text shown to the user. Equal
 * findings are equal values, so a set keeps each only once.
 */
@Value
@AllArgsConstructor
public class ValidationMessage {

    Status status;
    String level;
    String message;

    /**
     * An error finding.
     */
    public ValidationMessage(String level, String message) {
        this(Status.ERROR, level, message);
    }

    public boolean isError() {
        return status == Status.ERROR;
    }

    public boolean isWarning() {
        return status == Status.WARNING;
    }

    public enum Status {
        WARNING, ERROR
    }
}
