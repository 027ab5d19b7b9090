package io.oblevik.runtime.mp.simulation.samples;

/**
 * Samples given one by one, or as a range from, to, step.
 */
public enum SamplesType {
    LIST_BASED,
    RANGE_BASED
}
