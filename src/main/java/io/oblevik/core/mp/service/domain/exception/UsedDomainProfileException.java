/*
 * Exception signalling that a domain profile is in use, carrying only a caller-supplied message.
 */
package io.oblevik.core.mp.service.domain.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class UsedDomainProfileException extends OblevikRuntimeException {

	private static final long serialVersionUID = -972206424464151675L;

	public UsedDomainProfileException(String msg) {
		super(msg);
	}

}
