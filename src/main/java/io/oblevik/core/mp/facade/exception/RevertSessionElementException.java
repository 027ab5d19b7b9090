/*
 * Runtime exception carrying the element and session ids of a failed revert, wrapping its cause.
 */
package io.oblevik.core.mp.facade.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import lombok.Getter;

@Getter
public class RevertSessionElementException extends OblevikRuntimeException {

    private final int elementId;
    private final int sessionId;

    public RevertSessionElementException(int elementId, int sessionId, Throwable cause) {
        // The cause must be non-null; its message is reused here.
        super(cause.getMessage(), cause);
        this.elementId = elementId;
        this.sessionId = sessionId;
    }
}
