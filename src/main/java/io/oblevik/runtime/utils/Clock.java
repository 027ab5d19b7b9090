package io.oblevik.runtime.utils;

/**
 * Source of the current time in millis, replaceable in tests.
 */
public interface Clock {

    long getTime();
}
