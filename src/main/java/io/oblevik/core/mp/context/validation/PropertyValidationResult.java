/*
 * Collects validation errors as key and message pairs in insertion order, and the result counts as
 * successful exactly when no error has been added.
 */
package io.oblevik.core.mp.context.validation;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

public class PropertyValidationResult {

    @Accessors(fluent = false) @Getter
    private List<ValidationMessage> errors = new LinkedList<>();

    public void addError(String messageKey, String message) {
        errors.add(new ValidationMessage(messageKey, message));
    }

    /**
     * Records an error that has only a key, leaving its message null.
     */
    public void addError(String messageKey) {
        addError(messageKey, null);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public boolean hasError() {
        return ! isSuccess();
    }
}
