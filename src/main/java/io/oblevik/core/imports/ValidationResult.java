/*
 * Collects validation messages in insertion order and derives a pass/fail status from them. The
 * status starts OK and becomes ERROR as soon as a message of any type other than INFO is added. It
 * never returns to OK, so a single warning makes the result invalid. Messages can be read back as
 * a collection or joined into text filtered by type.
 */
package io.oblevik.core.imports;

import io.oblevik.core.mp.service.function.ValidationMessageType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;

@ToString
public class ValidationResult {
    private Collection<ValidationMessage> messages = new LinkedList<>();
    private Status status = Status.OK;

    public void addValidationMessage(ValidationMessageType messageType, String message) {
        addValidationMessage(new ValidationMessage(messageType, message));
    }

    public void addValidationMessage(ValidationMessage validationMessage) {
        setStatus(validationMessage.getType());
        messages.add(validationMessage);
    }

    private void setStatus(ValidationMessageType messageType) {
        // A null type also counts as not INFO and sets ERROR.
        if (ValidationMessageType.INFO != messageType) {
            status = Status.ERROR;
        }
    }

    public boolean isValid() {
        return status == Status.OK;
    }

    public boolean isNotValid() {
        return !isValid();
    }

    /**
     * Returns the live internal list, so messages added through it skip the status update.
     */
    public Collection<ValidationMessage> getMessages() {
        return messages;
    }

    public String getMessage(ValidationMessageType messageType, String lineSeparator) {
        return getMessage(EnumSet.of(messageType), lineSeparator);
    }

    public String getMessage(Set<ValidationMessageType> messageTypes, String lineSeparator) {
        StringBuilder sb = new StringBuilder();

        for (ValidationMessage message : messages) {
            if (messageTypes.contains(message.getType())) {
                // The separator follows each selected message, including the last: two ERROR
                // messages "a" and "b" with "\n" give "a\nb\n". If no type matches, the result is
                // an empty string.
                sb.append(message.getMessage()).append(lineSeparator);
            }
        }
        return sb.toString();
    }

    @Getter
    @ToString
    public static class ValidationMessage{
        private ValidationMessageType type;
        private String message;

        private ValidationMessage(ValidationMessageType type, String message) {
            this.type = type;
            this.message = message;
        }

        public static ValidationMessage error(String message) {
            return new ValidationMessage(ValidationMessageType.ERROR, message);
        }

        public static ValidationMessage info(String message) {
            return new ValidationMessage(ValidationMessageType.INFO, message);
        }

        public static ValidationMessage warn(String message) {
            return new ValidationMessage(ValidationMessageType.WARN, message);
        }
    }

    private enum Status {
        OK,
        ERROR
    }
}
