/*
 * Unchecked exception created from a message only.
 */
package io.oblevik.core.mp.service.worksession;

public class WorkSessionLockedException extends RuntimeException {

    public WorkSessionLockedException(String message) {
        super(message);
    }
}
