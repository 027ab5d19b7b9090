package io.oblevik.runtime.core.datasource.snapshot.function;

/**
 * The file does not start with the attribute comment written on export.
 */
public class MissingFunctionAttributeException extends Exception {

    public MissingFunctionAttributeException(String message) {
        super(message);
    }
}
