/*
 * Unchecked exception carrying a message, extending RuntimeException directly rather than
 * OblevikRuntimeException.
 */
package io.oblevik.core.mp.service.domain.exception;

public class DomainProfileIsNullException extends RuntimeException {

	private static final long serialVersionUID = -1011263471568539270L;

	public DomainProfileIsNullException(String message) {
		super(message);
	}

}
