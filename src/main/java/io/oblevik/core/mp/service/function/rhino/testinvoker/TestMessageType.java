/*
 * Severity levels a TestMessage can carry.
 */
package io.oblevik.core.mp.service.function.rhino.testinvoker;

public enum TestMessageType {
     INFO, DEBUG, WARN, ERROR
}
