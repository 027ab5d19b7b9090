/*
 * Severity levels attached to messages produced while validating a function body.
 */
package io.oblevik.core.mp.service.function;

public enum ValidationMessageType {
	ERROR, WARN, INFO
}
