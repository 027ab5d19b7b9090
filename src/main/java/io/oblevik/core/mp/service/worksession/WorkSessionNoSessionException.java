/*
 * Unchecked exception that carries only a message string and no other state.
 */
package io.oblevik.core.mp.service.worksession;

/**
 * Exception signalling a missing work session.
 *
 */
public class WorkSessionNoSessionException extends RuntimeException {
    private static final long serialVersionUID = 864262640362680540L;

    public WorkSessionNoSessionException(String message) {
        super(message);
    }
}
