/*
 * Turns Groovy compiler messages into validation errors.
 */
package io.oblevik.core.mp.service.function.groovy.validator;

import io.oblevik.core.mp.service.function.ValidationResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;

public class GroovyValidationResult extends ValidationResult {

    void addErrors(List<? extends Message> errors) {
        if(!errors.isEmpty() && errors.get(0) instanceof SyntaxErrorMessage) {
            for (SyntaxErrorMessage e : (List<SyntaxErrorMessage>) errors) {
                addError(e.getCause().getMessage(), e.getCause().getLine());
            }
        } else {
            for (Message e : errors) {
                StringWriter data = new StringWriter();
                PrintWriter writer = new PrintWriter(data);
                e.write(writer);
                writer.close();
                addError(data.toString(), 0);
            }
        }
    }
}
