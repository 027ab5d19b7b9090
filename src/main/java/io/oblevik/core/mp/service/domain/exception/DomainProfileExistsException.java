/*
 * Exception signalling that a domain profile already exists, carrying only a caller-supplied
 * message.
 */
package io.oblevik.core.mp.service.domain.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class DomainProfileExistsException extends OblevikRuntimeException {

	private static final long serialVersionUID = -2133004705590675108L;

	public DomainProfileExistsException(String msg) {
		super(msg);
	}

}
