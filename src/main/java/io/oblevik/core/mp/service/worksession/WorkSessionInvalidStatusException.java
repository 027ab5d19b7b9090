/*
 * Unchecked exception built from a message alone, with no extra fields.
 */
package io.oblevik.core.mp.service.worksession;

public class WorkSessionInvalidStatusException extends RuntimeException {
    private static final long serialVersionUID = -9076272726174463949L;

    public WorkSessionInvalidStatusException(String message) {
        super(message);
    }
}
