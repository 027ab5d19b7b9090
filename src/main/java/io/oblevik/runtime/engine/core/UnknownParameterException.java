package io.oblevik.runtime.engine.core;

/**
 * The engine was asked for a parameter it cannot find. Deliberately not an OblevikRuntimeException.
 */
public class UnknownParameterException extends RuntimeException {

    public UnknownParameterException(String uid) {
        super("unknown parameter: " + uid);
    }
}
