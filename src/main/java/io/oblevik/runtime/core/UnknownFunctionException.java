package io.oblevik.runtime.core;

import io.oblevik.runtime.exception.OblevikRuntimeException;

/**
 * The engine was asked for a function or flow it cannot find.
 */
public class UnknownFunctionException extends OblevikRuntimeException {

    public UnknownFunctionException(String kind, String uid) {
        super("unknown " + kind + ": " + uid);
    }
}
