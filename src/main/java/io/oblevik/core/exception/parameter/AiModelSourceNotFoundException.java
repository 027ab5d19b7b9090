/*
 * Unchecked error for a parameter whose AI model source is missing, with the parameter id
 * formatted into the message.
 */
package io.oblevik.core.exception.parameter;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class AiModelSourceNotFoundException extends OblevikRuntimeException {
	public AiModelSourceNotFoundException(int parameterId) {
		super(String.format("AI model source for parameter with id %d not found", parameterId));
	}
}
