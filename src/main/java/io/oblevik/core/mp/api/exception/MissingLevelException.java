/*
 * Raised when a parameter lacks the requested level; the message names both the parameter id and
 * the level code.
 */
package io.oblevik.core.mp.api.exception;

import io.oblevik.common.exception.OblevikException;

public class MissingLevelException extends OblevikException {
    public MissingLevelException(int pid, String levelCode) {
        super("Parameter with id=" + pid + " does not have level: " + levelCode);
    }
}
