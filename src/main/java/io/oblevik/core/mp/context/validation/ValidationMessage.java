/*
 * Holds one validation error: a fixed message key and an optional message text, which may be null.
 */
package io.oblevik.core.mp.context.validation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@AllArgsConstructor
public class ValidationMessage {

    @Getter @Accessors(fluent = false)
    private final String messageKey;

    @Getter
    private String message;

    /**
     * Key-only constructor; the message stays null, so toString leaves out the msg part.
     */
    public ValidationMessage(String messageKey) {
        this.messageKey = messageKey;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(128);
        sb.append("ValidationMsg[key=").append(messageKey);
        if (message != null) {
            sb.append(", msg=").append(message);
        }
        sb.append('}');
        return sb.toString();
    }
}
