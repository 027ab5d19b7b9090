package io.oblevik.runtime.core;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Arrays;

/**
 * A parameter that requires a match (not nullable) has no row matching the input values.
 */
public class NoMatchException extends OblevikRuntimeException {

    public NoMatchException(String uid, Object[] inputs) {
        super("no matrix row of parameter " + uid + " matches the input values " + Arrays.toString(inputs));
    }
}
