/*
 * Adds no state of its own; both constructors pass the message and optional cause straight to
 * OblevikException.
 */
package io.oblevik.core.mp.context.definition;

import io.oblevik.common.exception.OblevikException;

public class MissingContextAttributeTypeException extends OblevikException {
	
	public MissingContextAttributeTypeException(String msg) {
		super(msg);
	}	
	
	public MissingContextAttributeTypeException(String msg, Throwable cause) {
		super(msg, cause);
	}	
	

}
