/*
 * Validation message tied to one line of a function body, exposed through the
 * SonarValidationMessage interface. The position is the line number as text, paired with a fixed
 * localization key that describes what kind of position it is. The result is the type's string
 * form.
 */
package io.oblevik.core.mp.service.function.rhino.validator;

import io.oblevik.core.mp.service.function.ValidationMessageType;
import io.oblevik.core.mp.service.sonar.SonarValidationMessage;

import lombok.Getter;

@Getter
public class FunctionValidationMessage implements SonarValidationMessage {

    private static final String POSITION_DESCRIPTION_KEY = "parametrization.inspection.FunctionValidationMessage.position";

    private final ValidationMessageType type;
    private final String message;
    private final int lineNumber;

    public FunctionValidationMessage(ValidationMessageType type, String message, int lineNumber) {
        this.type = type;
        this.message = message;
        this.lineNumber = lineNumber;
    }

    @Override
    public String getPosition() {
        return "" + this.lineNumber;
    }

    @Override
    public String getPositionTypeMessageKey() {
        return POSITION_DESCRIPTION_KEY;
    }

    @Override
    public String getValidationResult() {
        return this.type.toString();
    }

    @Override
    public String toString() {
        // Formats as "[<type>] #3  message", with two spaces before the message.
        return "[" + this.type + "] #" + this.lineNumber + "  " + this.message;
    }
}
